/*
 * Base for typed converters: the constructor records the subclass's two type arguments as source
 * and target classes, and doCovert performs the conversion.
 */
package com.leaf.library.util.convert;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BasicConvert<F,T> {
	private Class<F> fromCls;
	private Class<T> toCls;
	public BasicConvert(){
		super();
		// Needs a direct subclass with concrete type arguments, or the cast fails.
		Type type = getClass().getGenericSuperclass();
		Type params[] = ((ParameterizedType)type).getActualTypeArguments();
		this.fromCls = (Class)params[0];
		this.toCls = (Class)params[1];
	}
	
	
	public Class<F> getFromCls() {
		return fromCls;
	}

	public Class<T> getToCls() {
		return toCls;
	}


	public abstract T doCovert(Object f)throws Throwable ;
}
