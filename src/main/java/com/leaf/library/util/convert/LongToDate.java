/*
 * Wraps a Long of epoch milliseconds in a Date; other argument types throw on the cast.
 */
package com.leaf.library.util.convert;

import java.util.Date;

public class LongToDate extends BasicConvert<Long, Date> {
	@Override
	public Date doCovert(Object f) throws Throwable {
		return new Date((long)f);
	}
}
