/*
 * Runs a regex over text and returns the matches in different shapes: a list, a set, the first
 * match, all matches concatenated, or a whole-string test. Two helpers build tag patterns that
 * read the text inside XML elements. Each method throws a plain Exception when StringUtil finds
 * the content or the regex empty.
 */
package com.nordato.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Title: RegexUtil.java
 */
public class RegexUtil {
	
	/**
	 * 获取正则匹配的List
	 * @param content
	 * @param regex
	 * @return
	 * @throws Exception 
	 */
	public static List<String> getMatchedList(String content,String regex) throws Exception{
		
		if(StringUtil.isEmpty(content) || StringUtil.isEmpty(regex) ){
			throw new Exception("需要被分析的内容以及正则表达式不存在或者为null" );
		}
		
		List<String> matchedList = new ArrayList<String>();
		if(StringUtil.isNotEmpty(content)){
			Matcher m = Pattern.compile(regex).matcher(content);
			while(m.find()){
				// Keeps document order and duplicates.
				matchedList.add(m.group());
			}
		}
		return matchedList;
	}
	
	/**
	 * 获取正则匹配的Set
	 * @param content
	 * @param regex
	 * @return
	 * @throws Exception 
	 */
	public static Set<String> getMatchedSet(String content,String regex) throws Exception{
		
		if(StringUtil.isEmpty(content) || StringUtil.isEmpty(regex) ){
			throw new Exception("需要被分析的内容以及正则表达式不存在或者为null" );
		}
		
		Set<String> matchedSet = new HashSet<String>();
		if(StringUtil.isNotEmpty(content)){
			Matcher m = Pattern.compile(regex).matcher(content);
			while(m.find()){
				// Duplicates collapse, and HashSet keeps no order.
				matchedSet.add(m.group());
			}
		}
		return matchedSet;
	}
	
	/**
	 * 获取第一个匹配的内容
	 * @param content
	 * @param regex
	 * @return 
	 * @throws Exception 
	 */
	public static String getFirstMatchedStr(String content,String regex) throws Exception{
		
		if(StringUtil.isEmpty(content) || StringUtil.isEmpty(regex) ){
			throw new Exception("需要被分析的内容以及正则表达式不存在或者为null" );
		}
		
		String matchedStr = "";
		if(StringUtil.isNotEmpty(content)){
			Matcher m = Pattern.compile(regex).matcher(content);
			
			// An empty string is returned when nothing matches.
			if(m.find()){
				matchedStr = m.group();
			}
		}
		
		return  matchedStr==null?"":matchedStr;
	}
	
	/**
	 * 获取所有匹配的内容
	 * @param content
	 * @param regex
	 * @return
	 * @throws Exception 
	 */
	public static String getMatchedStr(String content,String regex) throws Exception{
		
		if(StringUtil.isEmpty(content) || StringUtil.isEmpty(regex) ){
			throw new Exception("需要被分析的内容以及正则表达式不存在或者为null" );
		}
		
		StringBuffer matchedStr = new StringBuffer();
		if(StringUtil.isNotEmpty(content)){
			Matcher m = Pattern.compile(regex).matcher(content);
			while(m.find()){
				// Matches are joined with no separator, so [0-9] over a1b2 gives 12.
				matchedStr.append(m.group());
			}
		}
		return matchedStr.toString();
	}
	
	/**
	 * 判断需要的格式是否符合正则表达式
	 * @param content
	 * @param regex
	 * @return
	 * @throws Exception 
	 */
	public static boolean isValidRegex(String content,String regex) throws Exception{
		
		if(StringUtil.isEmpty(content) || StringUtil.isEmpty(regex) ){
			throw new Exception("需要被分析的内容以及正则表达式不存在或者为null" );
		}
		
		Matcher m = Pattern.compile(regex).matcher(content);
		// matches() needs the whole content to fit, so \d+ accepts 123 but not a123.
		return m.matches();
	}
	
	/**
	 * 获取Xml值
	 * @param xml
	 * @param tag
	 * @return
	 * @throws Exception 
	 */
	public static String getXmlValue(String xml,String tag) throws Exception{
		// A Java lookbehind needs a bounded length, hence the 10000-character cap on attributes.
		// \1 makes the body end at the first closing tag with the same name, so <a x='1'>hi</a>
		// with tag a gives hi. tag is spliced in as regex syntax.
		return getFirstMatchedStr(xml,"(?<=<("+tag+")(\\s[^<>]{0,10000}>|>))[\\s\\S]*?(?=<\\/\\1>)");
	}
	
	/**
	 * 获取所有相同Xml标签的节点组
	 * @param xml
	 * @param tag
	 * @return
	 * @throws Exception 
	 */
	public static List<String> getXmlGroup(String xml,String tag) throws Exception{
		// Uses the same pattern for every occurrence and returns the bodies in document order.
		return getMatchedList(xml,"(?<=<("+tag+")(\\s[^<>]{0,10000}>|>))[\\s\\S]*?(?=<\\/\\1>)");
	}
	
}
