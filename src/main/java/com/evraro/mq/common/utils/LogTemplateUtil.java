/*
 * Loads a text template from the classpath and fills its ${key} placeholders from a map to give
 * log lines a fixed layout. readTemplate returns the text with lines joined by \n; replaceArgs
 * builds a new string and leaves the template itself unchanged, so one template can be filled many
 * times.
 */
package com.evraro.mq.common.utils;

import com.evraro.mq.common.entity.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 日志模板的读取与填充, 模板中的占位符为${key}
 */
public class LogTemplateUtil {

    /**
     * Matches ${, one or more word characters and }, capturing the key; ${a-b} or ${} does not
     * match and stays as written.
     */
    private static final Pattern ARG = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * 读取classpath下的模板
     *
     * @param path 模板路径
     * @return 模板内容
     */
    public static String readTemplate(String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(LogTemplateUtil.class.getResourceAsStream(path), Constants.BYTE_ENCODING))) {
            // Each line is joined with \n, so CRLF files come out with \n and a trailing line
            // break is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            // The checked exception, including one from closing the reader, is rethrown unchecked
            // so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 用args的值替换模板中的${key}, 没有对应值的占位符替换为空
     */
    public static String replaceArgs(String template, Map<String, String> args) {
        Matcher matcher = ARG.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = args.get(matcher.group(1));
            // quoteReplacement keeps $ and \ literal; e.g. args {name: a$1} turn "x ${name}" into
            // "x a$1" instead of being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        // Copies the text after the last placeholder, or the whole template when nothing matched.
        matcher.appendTail(result);
        return result.toString();
    }
}
