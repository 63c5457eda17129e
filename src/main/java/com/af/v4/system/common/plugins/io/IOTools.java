/*
 * Reads a whole file as UTF-8 text and wraps any IO failure in an unchecked exception that carries
 * the path.
 */
package com.af.v4.system.common.plugins.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * IO 相关工具类
 */
public class IOTools {

    /**
     * 读取文本文件
     *
     * @param path 文件路径
     * @return 文件的 UTF-8 文本内容
     */
    public static String readText(String path) {
        try {
            // Bytes that are not valid UTF-8 make readString throw MalformedInputException, an
            // IOException, so they are wrapped as well.
            return Files.readString(Path.of(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("读取文件失败：" + path, e);
        }
    }
}
