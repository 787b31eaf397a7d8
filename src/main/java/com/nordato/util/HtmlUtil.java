/*
 * Strips or rewrites parts of HTML text with regular expressions: it removes tags, comments,
 * tag-and-body blocks and CDATA wrappers, collects img src values, and turns relative src/href
 * links into absolute URLs against a page URL. The removal helpers build a pattern and hand it to
 * filterByRegxp, which deletes every match. replaceNoFullUrl first normalizes its base through
 * removeRepeatUrlSuffix, and filterCDATA delegates to RegexUtil. All methods are static and share
 * no state.
 */
package com.nordato.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Title: HtmlUtil.java
 * @Description: html处理工具类
 */
public class HtmlUtil {

    /**
     * 根据正则表达式过滤
     *
     * @param str 待过滤的字符串
     * @param reg 正则表达式
     * @return 过滤后的字符串
     */
    public static String filterByRegxp(String str, String reg) {
        // Null and empty input both come back as an empty string, so the filters built on this
        // method never return null for them.
        if (str == null || str.equals("")) {
            return "";
        }
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(str);
        StringBuffer tmp = new StringBuffer();
        while (m.find()) {
            // An empty replacement deletes each match, appendReplacement copies the text between
            // matches, and appendTail adds whatever follows the last one.
            m.appendReplacement(tmp, "");
        }
        m.appendTail(tmp);
        return tmp.toString();
    }

    /**
     * 过滤指定标签
     *
     * @param str    待过滤的字符串
     * @param tagName 标签名
     * @return 过滤后的字符串
     */
    public static String filterTag(String str, String tagName) {
        // Three alternatives: a bare opening tag like <p>, an opening tag with attributes like <p
        // class=x>, and a closing tag like </p>. Text between the tags is kept, matching is
        // case-sensitive, and tagName is spliced in as regex syntax.
        String reg = "(<[\\s]*?" + tagName + ">)|(<[\\s]*?" + tagName
                + "\\s[^>]*?>)|(<[\\s]*?/[\\s]*?" + tagName + "[\\s]*?>)";
        return filterByRegxp(str, reg);
    }

    /**
     * 过滤HTML注释
     *
     * @param str 待过滤的字符串
     * @return 过滤后的字符串
     */
    public static String filterComment(String str) {
        // Lazy, so each comment ends at the first -->; an opening <!-- with no terminator is left
        // in place.
        String reg = "<!--[\\s\\S]*?(-->)";
        return filterByRegxp(str, reg);
    }

    /**
     * 过滤所有HTML标签
     *
     * @param str
     * @return
     */
    public static String filterAllTag(String str) {
        // Removes everything from each < to the next >; a < with no later > stays.
        String reg = "<[^>]*>";
        return filterByRegxp(str, reg);
    }

    /**
     * 过滤指定标签内指定内容
     *
     * @param str     待过滤的字符串
     * @param tagName 标签名
     * @return 过滤后的字符串
     */
    public static String filterTagAndContent(String str, String tagName) {
        // The body match is lazy, so it stops at the first closing tag of that name: for
        // <div><div>x</div></div> with div, the trailing </div> remains.
        String reg = "<[\\s]*?" + tagName
                + "[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?" + tagName + "[\\s]*?>";
        return filterByRegxp(str, reg);
    }

    /**
     * 获取img链接集合
     *
     * @param html
     * @return
     */
    public static List<String> getImgStr(String  html) {
        Pattern p_image;
        List<String> pics = new ArrayList<String>();
        // Case-insensitive but without DOTALL, so a tag split across lines is not found. On one
        // line, the greedy .* can take several img tags in a single match, and the inner loop then
        // scans that match for every src.
        String regExp_image = "<img.*src=(.*?)[^>]*?>";
        p_image = Pattern.compile(regExp_image, Pattern.CASE_INSENSITIVE);
        Matcher m_image = p_image.matcher(html);
        while (m_image.find()) {
            String imgStr = m_image.group();
            // Case-sensitive; group 1 runs from after an optional double quote up to the first
            // double quote, > or whitespace, so src="a.jpg" gives a.jpg.
            String regExp_img = "src=\"?(.*?)(\"|>|\\s+)";
            Matcher m = Pattern.compile(regExp_img).matcher(imgStr);
            while (m.find()) {
                pics.add(m.group(1));
            }
        }
        return pics;
    }

    /**
     * 替换src和href中的相对路径为完整路径
     *
     * @param html
     * @param url
     * @return
     */
    public static String replaceNoFullUrl(String html, String url) {
        try {
            // When url is null or empty, or html is empty, html is returned untouched.
            if (url != null && !url.equals("")) {
                url = HtmlUtil.removeRepeatUrlSuffix(url);
                url = url.trim();
                if (StringUtil.isNotEmpty(html)) {
                    String reg = "(?<=(src|href|SRC|HREF)=['\"\\s]?)(?!https?://)(?!HTTPS?://)(?!#)[^'\"\\s<>@(:;,]+?(?=['\"\\s<>])";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(html);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        try {
                            String str = m.group();
                            String temp = "";
                            if (url.indexOf("/", url.indexOf("//") + 2) > -1) {
                                temp = url.substring(0, url.lastIndexOf("/"));
                            } else {
                                temp = url;
                            }

                            if (str.startsWith("../")) {
                                while (str.startsWith("../")) {
                                    temp = temp.substring(0, temp
                                            .lastIndexOf("/"));
                                    str = str.substring(str.indexOf("/") + 1);
                                }
                            } else if (str.startsWith("./")) {
                                str = str.substring(str.indexOf("/") + 1);
                            } else if (str.startsWith("/")) {
                                if (temp.indexOf("/", temp.indexOf("//") + 2) > -1) {
                                    temp = temp.substring(0, temp.indexOf("/",
                                            temp.indexOf("//") + 2));
                                }
                                str = str.substring(str.indexOf("/") + 1);
                            }
                            String fullUrl = temp + "/" + str;
                            if (temp.endsWith("/")) {
                                fullUrl = temp + str;
                            }
                            m.appendReplacement(sb, fullUrl);
                        } catch (Exception ex) {
                            // A match that fails is logged and left as it was, and the remaining
                            // matches are still rewritten.
                            System.out.println(ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                    m.appendTail(sb);
                    html = sb.toString();
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
        return html;
    }

    /**
     * 移除url 最后的斜杠和反斜杠符号
     *
     * @param url
     * @return
     */
    public static String removeUrlSuffix(String url) {
        if (url != null && !url.equals("")) {
            while (url.endsWith("/") || url.endsWith("\\")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        return url;
    }

    /**
     * 将反斜杠替换为斜杠，并去除末尾重复的//
     *
     * @param url
     * @return
     */
    public static String removeRepeatUrlSuffix(String url) {
        if (url != null && !url.equals("")) {
            url = url.replace("\\", "/");
            while (url.endsWith("//")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        return url;
    }

    /**
     * 获取图片名称
     *
     * @return String
     * @Title: getImgName
     * @Description: 获取图片名称:时间戳加上四位随机数 + .jpg
     */
    public static synchronized String getImgName() {
        // Synchronized on HtmlUtil, so concurrent callers run one at a time; the name is the
        // millisecond clock followed by CommonUtil's random number, then .jpg.
        long rand4No = CommonUtil.getRandom(1000, 9999);
        long timeLong = new Date().getTime();
        return timeLong + "" + rand4No + ".jpg";
    }


    /**
     * 过滤CDATA标记
     *
     * @param str
     * @return
     */
    public static String filterCDATA(String str) {
        // Only text containing CDATA is changed. It becomes the bodies of all its CDATA sections
        // joined with nothing between them, so a<![CDATA[x]]>b<![CDATA[y]]> gives xy. Text that
        // mentions CDATA without a complete section becomes empty, and on an exception the input
        // is kept.
        if (str != null && str.indexOf("CDATA") != -1) {
            try {
                str = RegexUtil
                        .getMatchedStr(
                                str,
                                "(?<=<!\\[CDATA\\[)[\\s\\S]*?(?=\\]\\]>)");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return str;
    }


    public static void main(String[] args) {
        String src = "<a href='./list_6_2.html'>2</a>";
        String url = "http://www.sample.example/123/1\\";
        src = HtmlUtil.replaceNoFullUrl(src, url);
        System.out.println(src);
    }
}
