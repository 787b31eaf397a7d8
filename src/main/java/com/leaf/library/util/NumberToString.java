/*
 * Parses a string of Chinese numeral characters, printing each character and then the computed
 * total; main only prints a sorted set. Digits wait in digitTempRes for their unit, and units with
 * 万 or 亿 still ahead queue their scaled value in tempResList, which the next 万 or 亿 sums into its
 * own count in resMap. The total adds each unit's count times its value.
 */
package com.leaf.library.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NumberToString {

	/**
	 * TreeSet iterates in natural order, so this prints a, b, c regardless of insertion order.
	 */
	public static void main(String[] args){
		Set<String> letters = new TreeSet<String>();
		letters.add("b");
		letters.add("a");
		letters.add("c");
		for(String s : letters)
			System.out.println(s);
	}	
	
	public static void chnNum2Digit(String chnStr){
		
//		个 十 百 千 万 亿
		Map<String, Integer>uMap = new HashMap<String, Integer>(); 
		uMap.put("个", 1); 
		uMap.put("十", 10);
		uMap.put("百", 100);
		uMap.put("千", 1000);
		uMap.put("万", 10000);
		uMap.put("亿", 100000000);
		
//		零、一、二、三、四、五、六、七、八、九
		Map<String, Integer>cMap = new HashMap<String, Integer>(); 
		cMap.put("零", 0);
		cMap.put("一", 1);
		cMap.put("二", 2);
		cMap.put("三", 3);
		cMap.put("四", 4);
		cMap.put("五", 5);
		cMap.put("六", 6);
		cMap.put("七", 7);
		cMap.put("八", 8);
		cMap.put("九", 9);

//		按单位分别累计
		Map<String, Long> resMap = new LinkedHashMap<String, Long>();
		List<Long> tempResList = new ArrayList<Long>();

		// Digit value waiting for its unit; a bare 十 before a later 万 or 亿 sets it to 10.
		long digitTempRes=0 ;
		for(int i =0 ;i<chnStr.length(); i++){
			char uStrChar = chnStr.charAt(i);
			System.out.print(uStrChar);
			// 后面是否还有亿或万
			boolean isNext = chnStr.indexOf('亿', i)!=-1 || chnStr.indexOf('万', i)!=-1;
			// indexOf starts at i, so without this the current 万 or 亿 would count as a following
			// one.
			if(chnStr.charAt(i) =='亿' || chnStr.charAt(i)=='万'){
				isNext = false;
			}
			if(cMap.containsKey(uStrChar+"")){
				if(i == (chnStr.length()-1)){
					// A digit in last place is the units count, e.g. the 五 in 十五 gives 个=5.
					resMap.put("个", Long.valueOf(cMap.get(uStrChar+"")+""));
				}else{
					digitTempRes+=cMap.get(uStrChar+"");
				}
				continue;
			}
			
			switch(uStrChar){
			case '亿':{
				// 1). 检查是否在万后面
				int checkPre = i-1;
				// For 万亿 the stored 万 count is scaled by 亿, so 一万亿 stores 万=100000000 and totals
				// 10^12.
				if(checkPre>=0 && chnStr.charAt(checkPre) =='万'){
					//在前面,对上个万进行计算
					Long unitLast = resMap.get("万");
					if(unitLast!=null && unitLast>0 ){
						resMap.put("万", unitLast*uMap.get(uStrChar+""));
					}
					continue;
				}else{
					// 2) 不在万之后
					if(digitTempRes !=0)
						tempResList.add(digitTempRes);
					long val = 0;
					for(Long tmpVal : tempResList){
						val+= tmpVal;
					}
					tempResList.clear();	
					resMap.put("亿", val); 
				}
			}break;
			case '万':{
				// 1). 添加tmpres;
				if(digitTempRes !=0)
					tempResList.add(digitTempRes);
				// 2). 累计令牌
				long val = 0;
				for(Long tmpVal : tempResList){
					val+= tmpVal;
				}
				tempResList.clear();
				resMap.put("万", val);
			}break;
			case '千':{
				if(digitTempRes > 0){
					if(isNext) // 后面是否在有单位，是则放在后面结算
						tempResList.add(digitTempRes * uMap.get(uStrChar+""));
					else{
						// 否则准备结算
						resMap.put("千", digitTempRes);
					}
				}
			}break;
			case '百':{
				if(digitTempRes > 0){
					if(isNext){
						tempResList.add(digitTempRes * uMap.get(uStrChar+""));
					}else{
						resMap.put("百", digitTempRes);
					}
				}
			}break;
			case '十':{
				if(isNext){
					if(digitTempRes == 0){
						// The continue skips the reset below, so 十二万 reads as 10+2=12 before 万.
						digitTempRes = 1*uMap.get(uStrChar+"");
						continue;
					}else{
						tempResList.add(digitTempRes * uMap.get(uStrChar+""));
					}
				}else{ 
					if(digitTempRes!=0){
						resMap.put("十", digitTempRes); 
					}else{
						// A bare 十 counts as one ten, so 十五 totals 10+5=15.
						resMap.put("十", 1L); 
					}
					digitTempRes = 0;
				}
			}break;
			default:
				continue;
			}
			digitTempRes = 0;
		}
		
		System.out.println();
		long res = 0;
		for(String unit :resMap.keySet()){
			int unitValue = uMap.get(unit);
			Long count = resMap.get(unit);
			res += unitValue*count;
		}
		
		System.out.println(res);
	}
	
}
