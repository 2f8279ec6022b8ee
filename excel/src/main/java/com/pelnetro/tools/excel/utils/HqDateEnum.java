/*
 * Date display patterns written as Excel number-format codes, with literal Chinese text in double
 * quotes; each constant stores its pattern string.
 */
package com.pelnetro.tools.excel.utils;

/**
 * 日期类型枚举
 */

public enum HqDateEnum {
	//用excel的格式编写，以方便可以正确显示国民的习惯
	YMD("yyyy/mm/dd"),
	YMDHM("yyyy/m/d hh:mm"),
	APHM("上午/下午h时mm分"),
	YMD1("yyyy\"年\"m\"月\""),
	YMD2("yyyy\"年\"m\"月\"d\"日\""),
	YMDHMS("yyyy\"年\"mm\"月\"dd\"日\" hh\"时\"mm\"分\"ss\"秒\"");
	
	HqDateEnum(String typeName){
		this.typeName = typeName;
	}

	HqDateEnum(){

	}

	private String typeName;

	public String getTypeName() {
		return typeName;
	}

	/**
	 * Enum constants are single shared instances, so this changes the pattern for every caller
	 * using that constant.
	 */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
