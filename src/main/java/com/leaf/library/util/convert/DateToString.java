/*
 * Formats a Date argument as text with the pattern yyyy-MM-dd HH:mm:ss through CommonUtil.
 */
package com.leaf.library.util.convert;

import com.leaf.library.util.CommonUtil;

import java.util.Date;

public class DateToString extends BasicConvert<Date, String> {
	@Override
	public String doCovert(Object f) throws Throwable {
		return CommonUtil.formateDateToString((Date)f,"yyyy-MM-dd HH:mm:ss");
	}
}
