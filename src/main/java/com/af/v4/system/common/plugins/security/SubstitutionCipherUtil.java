package com.af.v4.system.common.plugins.security;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 中文字符替换加密工具类 - 支持多版本映射表架构
 * <ul>
 * <li><strong>密码表格式:</strong>4 位密文（1 个小写字母 + 3 个字母或数字）</li>
 * <li><strong>密文格式:</strong>{版本号}:{4位密文1}{4位密文2}... (如: v1:abcdeFG1)</li>
 * <li><strong>动态加载:</strong>从 liuli 配置中心加载多版本密码表</li>
 * <li><strong>简化配置:</strong>版本对象直接存放映射</li>
 * <li><strong>版本切换:</strong>通过 enableVersion 字段切换当前加密版本</li>
 * <li><strong>双向映射:</strong>自动构建明文↔密文的双向映射，确保一对一关系</li>
 * <li><strong>版本兼容:</strong>旧版本密文可继续解密，新数据使用最新版本加密</li>
 * </ul>
 */
public class SubstitutionCipherUtil {

    private static final Logger log = LoggerFactory.getLogger(SubstitutionCipherUtil.class);

    /** 密文长度固定为 4 位 */
    private static final int CIPHER_LENGTH = 4;

    // ======================== 版本化映射表结构 ========================

    /** 当前启用的版本号 */
    private static volatile String currentVersion;

    /** 各版本的密码表（版本号 → 密码表） */
    private static final Map<String, VersionCipherTable> versionTables = new ConcurrentHashMap<>();

    /**
     * 单个版本的密码表内部记录类
     *
     * @param encryptMap 明文→密文映射（加密时使用）
     * @param decryptMap 密文→明文映射（解密时使用）
     */
    private record VersionCipherTable(Map<String, String> encryptMap, Map<String, String> decryptMap) {}

    /** 读写锁，保证配置刷新的线程安全 */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** 初始化标志 */
    private static volatile boolean initialized = false;

    // ======================== 初始化 ========================

    static {
        // Runs on first use of the class. A failure is only logged, so the class still loads.
        // initialized then stays false, and every call that checks it throws until init() or
        // refresh() succeeds.
        try {
            init();
        } catch (Exception e) {
            log.error("初始化密码表失败", e);
        }
    }

    /**
     * Throwing here also blocks reflective instantiation.
     */
    private SubstitutionCipherUtil() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * 初始化密码表（从 liuli 加载多版本映射）
     *
     * <p>具体流程：
     * <ol>
     *     <li>从 liuli 配置中心获取 cipherTableConfig</li>
     *     <li>解析 enableVersion 字段确定当前版本</li>
     *     <li>遍历每个版本对象，加载双向映射</li>
     *     <li>校验格式合法性和密文唯一性</li>
     *     <li>构建 encryptMap 和 decryptMap</li>
     * </ol>
     *
     * <p>配置格式示例：
     * <pre>
     * {
     *   enableVersion: "v1",
     *   v1: {
     *     ":": "abcd",
     *     ",": "fgxy",
     *     "0": "hijk",
     *     ...
     *   },
     *   v2: {
     *     "0": "xxxx",
     *     ...
     *   }
     * }
     * </pre>
     *
     * @throws RuntimeException 加载失败、配置非法时抛出
     */
    public static void init() {
        lock.writeLock().lock();
        try {
            log.info("开始初始化密码表");

            // 1. 从 liuli 加载配置
            ILiuLiConfigServiceProxy liuLi = SpringUtils.getBean(ILiuLiConfigServiceProxy.class);
            JSONObject cfg = liuLi.get("cipherTableConfig");
            if (cfg == null) {
                throw new RuntimeException("LiuLi 未返回 cipherTableConfig");
            }

            // 2. 读取当前启用版本
            String enableVersion = cfg.optString("enableVersion", null);
            if (enableVersion == null) {
                throw new RuntimeException("cipherTableConfig 缺少 enableVersion 字段");
            }

            // 3. 遍历所有版本，构建映射表（全部校验通过后才替换现有的密码表）
            Map<String, VersionCipherTable> tables = new HashMap<>();
            for (String key : cfg.keySet()) {
                // 跳过特殊字段
                if ("enableVersion".equals(key) || key.startsWith("$")) {
                    continue;
                }

                // 获取版本映射对象
                JSONObject versionObj = cfg.optJSONObject(key);
                // Non-object or empty entries are skipped silently. An enableVersion naming such
                // an entry fails at the existence check below.
                if (versionObj == null || versionObj.isEmpty()) {
                    continue;
                }

                // 构建版本对象
                VersionCipherTable table = loadVersionTable(key, versionObj);
                tables.put(key, table);

                log.info("加载密码表版本 {}，映射数量: {}", key, table.encryptMap().size());
            }

            // 4. 校验启用版本存在
            if (!tables.containsKey(enableVersion)) {
                throw new RuntimeException("启用版本 " + enableVersion + " 在配置中不存在");
            }

            // 5. 替换密码表并设置当前版本
            versionTables.clear();
            versionTables.putAll(tables);
            currentVersion = enableVersion;
            // Set once and never cleared; later failed refreshes do not mark the class
            // uninitialized.
            initialized = true;

            log.info("密码表初始化成功，当前启用版本: {}，总版本数: {}", currentVersion, versionTables.size());

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("密码表初始化失败", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 从配置中加载单个版本的映射表（双向映射）
     *
     * <p>格式要求：
     * <ul>
     *     <li>键（Key）：明文字符，唯一，不可重复</li>
     *     <li>值（Value）：4 位密文（1 小写字母 + 3 字母/数字）</li>
     *     <li>双向映射：自动构建 encryptMap（明文→密文）和 decryptMap（密文→明文）</li>
     *     <li>密文必须可逆：每个密文对应唯一明文</li>
     * </ul>
     *
     * @param version 版本号
     * @param versionObj 版本映射对象
     * @return 构建好的版本对象
     * @throws RuntimeException 映射非法或密文重复时抛出
     */
    private static VersionCipherTable loadVersionTable(String version, JSONObject versionObj) {
        // 1. 构建加密映射（明文→密文）
        Map<String, String> encryptMap = new HashMap<>();
        for (String key : versionObj.keySet()) {
            // getString throws JSONException when a value is not a string, which aborts the whole
            // init.
            encryptMap.put(key, versionObj.getString(key));
        }

        // 2. 校验非空
        if (encryptMap.isEmpty()) {
            throw new RuntimeException("密码表版本 " + version + " 映射为空");
        }

        // 3. 校验格式合法性
        validateCipherTable(encryptMap);

        // 4. 构建解密映射（密文→明文），同时检测密文重复
        Map<String, String> decryptMap = new HashMap<>(encryptMap.size());
        for (var entry : encryptMap.entrySet()) {
            String plaintext = entry.getKey();
            String ciphertext = entry.getValue();

            // 检查密文是否重复
            if (decryptMap.containsKey(ciphertext)) {
                throw new RuntimeException(String.format("密码表版本 %s 中存在重复的密文: %s 对应多个明文: %s 和 %s", 
                    version, ciphertext, decryptMap.get(ciphertext), plaintext));
            }

            decryptMap.put(ciphertext, plaintext);
        }

        // 5. 构建 VersionCipherTable，直接存储原始结构
        // - 可以使用 encryptMap 进行加密（明文→密文）
        // - 可以使用 decryptMap 进行解密（密文→明文）
        // - 双向转换关系在 decryptMap 中已体现，无需单独的 reverse-map
        return new VersionCipherTable(Collections.unmodifiableMap(encryptMap), Collections.unmodifiableMap(decryptMap));
    }

    /**
     * 刷新密码表（线程安全）
     *
     * <p>在运行时热更新密码表配置，避免重启应用。
     *
     * @throws RuntimeException 加载失败时抛出
     */
    public static void refresh() {
        init();
    }

    /**
     * 验证密码表格式合法性
     *
     * <p>校验内容：
     * <ul>
     *     <li>键不为 null 或空字符串</li>
     *     <li>值（密文）长度必须为 4 位</li>
     *     <li>值（密文）第 1 位为小写字母（a-z）</li>
     *     <li>值（密文）第 2-4 位为字母或数字</li>
     * </ul>
     *
     * @param cipherTable 待校验的密码表
     * @throws RuntimeException 密码表格式不合法时抛出
     */
    private static void validateCipherTable(Map<String, String> cipherTable) {

        for (var entry : cipherTable.entrySet()) {
            String plaintext = entry.getKey();
            String ciphertext = entry.getValue();

            // 校验键不为空
            if (plaintext == null || plaintext.isEmpty()) {
                throw new RuntimeException("密码表中存在空的明文键");
            }

            // 校验值不为空且长度正确
            if (ciphertext == null || ciphertext.length() != CIPHER_LENGTH) {
                throw new RuntimeException(String.format("密文格式错误，明文 '%s' 的密文 '%s' 长度不为 %d", plaintext, ciphertext, CIPHER_LENGTH));
            }

            // 校验第一位为小写字母
            char firstChar = ciphertext.charAt(0);
            // The first char must be ASCII a–z.
            if (firstChar < 'a' || firstChar > 'z') {
                throw new RuntimeException(String.format("密文格式错误，明文 '%s' 的密文 '%s' 第一位不是小写字母", plaintext, ciphertext));
            }

            // 校验第 2-4 位为字母或数字
            for (int i = 1; i < CIPHER_LENGTH; i++) {
                char c = ciphertext.charAt(i);
                // Character.isLetterOrDigit accepts any Unicode letter or digit, so "aß12" passes.
                if (!Character.isLetterOrDigit(c)) {
                    throw new RuntimeException(
                            String.format("密文格式错误，明文 '%s' 的密文 '%s' 第 %d 位不是字母或数字", plaintext, ciphertext, i + 1));
                }
            }
        }
    }

    /**
     * 检查密码表是否已初始化
     *
     * @throws IllegalStateException 密码表未初始化时抛出
     */
    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("密码表未初始化，请先调用 init() 方法");
        }
    }

    // ======================== 加密 / 解密 ========================

    /**
     * 加密方法
     *
     * <p>加密流程：
     * <ol>
     *   <li>使用当前活跃版本的密码表进行加密</li>
     *   <li>支持中文、英文、数字、特殊字符</li>
     *   <li>返回格式：{版本号}:{密文}（如：v1:abcdeFG1）</li>
     * </ol>
     *
     * <p><strong>密文特点：</strong>
     * <ul>
     *   <li>包含版本前缀，便于解密时识别密码表版本</li>
     *   <li>版本可升级，旧数据可解密，新数据使用新版本</li>
     *   <li>第一位：小写字母</li>
     *   <li>第二三四位：字母或数字</li>
     *   <li>密码表中没有的字符原样保留</li>
     * </ul>
     *
     * @param plaintext 明文字符串，null 返回 null，空字符串返回空字符串
     * @return 加密后的密文字符串（格式：version:cipher），null 返回 null
     * @throws IllegalStateException     如果密码表未初始化
     */
    public static String encrypt(String plaintext) {
        // Null returns null here, while decrypt throws on null.
        if (plaintext == null) {
            log.warn("明文不能为 null");
            return null;
        }

        // 检查密码表状态
        checkInitialized();

        // 空字符串直接返回
        if (plaintext.isEmpty()) {
            // No version prefix is added, so encrypt("") is "" and decrypt("") is "".
            return plaintext;
        }

        // 使用当前版本加密（持读锁，刷新期间等待新密码表就绪）
        lock.readLock().lock();
        try {
            String cipherBody = encryptWithoutVersion(plaintext);
            // Body chars with no mapping stay as-is. With ":"→"abcd" and "0"→"hijk" under v1, "0:"
            // becomes "v1:hijkabcd".
            return currentVersion + ":" + cipherBody;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 不带版本号的加密 - 内部方法
     *
     * @param plaintext 明文字符串
     * @return 密文字符串（不含版本前缀）
     * @throws IllegalStateException 如果映射表不存在
     */
    private static String encryptWithoutVersion(String plaintext) {
        // currentVersion and versionTables are read under the caller's read lock, so a refresh
        // cannot swap them mid-encryption.
        VersionCipherTable table = versionTables.get(currentVersion);
        if (table == null) {
            throw new IllegalStateException("当前版本 " + currentVersion + " 的密码表不存在");
        }

        // 逐字替换
        StringBuilder result = new StringBuilder(plaintext.length() * CIPHER_LENGTH);
        for (int i = 0; i < plaintext.length(); i++) {
            // Lookup is per UTF-16 char, so only single-char keys ever match here. A supplementary
            // character is looked up as its two surrogate halves.
            String character = String.valueOf(plaintext.charAt(i));
            String cipher = table.encryptMap().get(character);
            // 有映射用密文映射，没有映射用自己（保留原字符）
            result.append(Objects.requireNonNullElse(cipher, character));
        }

        return result.toString();
    }

    /**
     * 解密方法
     *
     * <p>解密流程：
     * <ol>
     *   <li>解析密文格式：{版本号}:{密文}</li>
     *   <li>从密文中提取版本号，使用相应版本的密码表进行解密</li>
     *   <li>如果版本号无效或缺失，直接抛出异常</li>
     * </ol>
     *
     * <p><strong>密码表切换特点：</strong>
     * <ul>
     *   <li>旧版本数据仍可解密（保留旧版本映射表）</li>
     *   <li>新版本数据使用最新版本加密（通过 enableVersion）</li>
     *   <li>不支持无版本前缀的密文</li>
     * </ul>
     *
     * @param ciphertext 密文字符串（必须包含版本前缀，格式：version:cipher）
     * @return 解密后的明文字符串
     * @throws IllegalStateException 如果密码表未初始化或版本不存在
     * @throws IllegalArgumentException 如果密文为 null 或格式错误
     */
    public static String decrypt(String ciphertext) {
        if (ciphertext == null) {
            throw new IllegalArgumentException("密文不能为 null");
        }

        // 检查密码表状态
        checkInitialized();

        // 空字符串直接返回
        if (ciphertext.isEmpty()) {
            return ciphertext;
        }

        // 检查是否包含版本前缀
        int colonIndex = ciphertext.indexOf(':');
        // indexOf finds the first colon, so the version is 1 to 10 chars and cannot contain ':'.
        // The body may still contain ':' chars left unmapped by encrypt.
        if (colonIndex <= 0 || colonIndex > 10) {
            throw new IllegalArgumentException("密文格式错误：缺少版本前缀，正确格式为 version:cipher");
        }

        // 解析版本和实际密文
        String version = ciphertext.substring(0, colonIndex);
        String cipherBody = ciphertext.substring(colonIndex + 1);

        // 获取对应版本的密码表（持读锁，刷新期间等待新密码表就绪）
        lock.readLock().lock();
        try {
            VersionCipherTable table = versionTables.get(version);
            if (table == null) {
                throw new IllegalStateException("不支持的密文版本: " + version + "，当前支持版本: " + versionTables.keySet());
            }

            // 解密
            return decryptWithTable(cipherBody, table.decryptMap());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 使用指定密码表解密密文 - 内部方法
     *
     * <p>解密流程：
     * <ul>
     *   <li>遍历密文，每次取 4 位（CIPHER_LENGTH）</li>
     *   <li>在密码表中查找对应的明文字符</li>
     *   <li>直接构建结果字符串</li>
     * </ul>
     *
     * @param ciphertext 加密后的密文字符串
     * @param decryptMap 密码表（密文→明文）
     * @return 解密后的明文字符串
     */
    private static String decryptWithTable(String ciphertext, Map<String, String> decryptMap) {
        StringBuilder result = new StringBuilder(ciphertext.length());
        int i = 0;
        while (i < ciphertext.length()) {
            // 尝试从当前位置取出 4 位密文块
            if (i + CIPHER_LENGTH <= ciphertext.length()) {
                String cipherUnit = ciphertext.substring(i, i + CIPHER_LENGTH);
                String plainChar = decryptMap.get(cipherUnit);
                if (plainChar != null) {
                    // 找到映射，使用明文字符
                    result.append(plainChar);
                    i += CIPHER_LENGTH;
                    continue;
                }
            }

            // 未找到映射，保留原始字符
            result.append(ciphertext.charAt(i));
            i++;
        }

        return result.toString();
    }

    // ======================== 工具方法 ========================

    /**
     * 密码一致性检查（不参与业务逻辑，直接加密后比较）
     *
     * <p>用途：判断新密码加密后是否与现有密文相同，避免不必要的数据库更新。
     *
     * <p>实现原理：直接对新明文加密，与现有密文比较，无中间态或临时对象。
     *
     * @param newPlain 新明文密码（用户输入）
     * @param existingCipher 数据库中现有的密文
     * @return true 如果加密后的结果与现有密文相同；false 否则
     */
    public static boolean equalsCipher(String newPlain, String existingCipher) {
        // 新明文为 null 且现有密文为空，相同
        if (newPlain == null && (existingCipher == null || existingCipher.isEmpty())) {
            return true;
        }

        // 新的为 null，不同
        if (newPlain == null) {
            return false;
        }

        // 对新明文加密
        String newCipher = encrypt(newPlain);

        // 比较加密结果与现有密文
        return Objects.equals(newCipher, existingCipher);
    }

    /**
     * 判断密文是否需要更新（明文是否已改变）
     *
     * <p>实现原理：直接对新明文加密，与现有密文比较。
     *
     * @param newPlain 新明文（用户输入）
     * @param existingCipher 现有密文（数据库）
     * @return true 如果明文已改变；false 否则
     */
    public static boolean hasCipherChanged(String newPlain, String existingCipher) {
        return !equalsCipher(newPlain, existingCipher);
    }

    /**
     * 检测密文格式是否严格符合对应版本的密码表
     *
     * <p>检测规则：
     * <ul>
     *   <li>密文必须包含版本前缀（如：v1:xxxx）</li>
     *   <li>所有密文块都必须能在该版本映射表中找到对应的明文</li>
     *   <li>不能有未识别的密文（非法位）</li>
     * </ul>
     *
     * @param value 待检测的值（纯字符串）
     * @return true 如果是符合格式的密文；false 否则
     */
    public static boolean isStrictCipher(String value) {
        // 持读锁，刷新期间等待新密码表就绪
        lock.readLock().lock();
        try {
            // The shortest value that can pass is 7 chars, e.g. "v1:abcd". Anything of 6 chars or
            // fewer returns false before any parsing.
            if (value == null || value.length() <= 6) {
                return false;
            }

            // 检查密码表是否已初始化
            checkInitialized();

            // 检查是否包含版本前缀
            int colonIndex = value.indexOf(':');
            if (colonIndex <= 0 || colonIndex > 10) {
                return false; // 缺少版本前缀，不是新格式密文
            }

            String version = value.substring(0, colonIndex);

            // 验证版本是否支持
            if (!versionTables.containsKey(version)) {
                return false;
            }

            String cipherBody = value.substring(colonIndex + 1);

            // 空密文或长度不是块长度整数倍时无效
            if (cipherBody.isEmpty() || cipherBody.length() % CIPHER_LENGTH != 0) {
                return false;
            }

            // 获取对应版本的密码表
            VersionCipherTable table = versionTables.get(version);
            Map<String, String> decryptMap = table.decryptMap();

            // 逐块验证
            for (int i = 0; i < cipherBody.length(); i += CIPHER_LENGTH) {
                String block = cipherBody.substring(i, i + CIPHER_LENGTH);

                // 验证该块是否在映射表中能找到对应明文
                if (!decryptMap.containsKey(block)) {
                    return false; // 未识别的密文，格式非法
                }
            }

            return true;

        } catch (Exception e) {
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 获取当前启用版本
     *
     * @return 当前版本号
     * @throws IllegalStateException 密码表未初始化时抛出
     */
    public static String getCurrentVersion() {
        checkInitialized();
        return currentVersion;
    }

    /**
     * 获取所有支持的版本号
     *
     * @return 支持的版本集合（不可修改）
     * @throws IllegalStateException 密码表未初始化时抛出
     */
    public static Set<String> getSupportedVersions() {
        checkInitialized();
        // This is a read-only view over the live key set, so it reflects later refreshes.
        return Collections.unmodifiableSet(versionTables.keySet());
    }

    /**
     * 从密文中解析版本号
     *
     * <p>格式验证：
     * <ul>
     *   <li>版本号长度不超过 9 个字符</li>
     *   <li>版本和密文之间用冒号分隔</li>
     * </ul>
     *
     * @param ciphertext 密文字符串
     * @return 版本号，如果密文格式无效或不包含版本前缀则返回 null
     */
    public static String parseVersion(String ciphertext) {
        if (ciphertext == null || ciphertext.isEmpty()) {
            return null;
        }

        int colonIndex = ciphertext.indexOf(':');
        // Here the version must be 1 to 9 chars, since an index of 10 is rejected.
        if (colonIndex <= 0 || colonIndex >= 10) {
            return null;
        }

        return ciphertext.substring(0, colonIndex);
    }

    /**
     * 获取指定版本的加密映射（明文→密文）- Map 视图
     *
     * @param version 版本号
     * @return 加密映射（不可修改的 Map 视图）
     * @throws IllegalStateException 密码表未初始化或版本不存在时抛出
     */
    public static Map<String, String> getEncryptMap(String version) {
        // The initialization check runs before taking the lock; the lookup itself is done under
        // the read lock.
        checkInitialized();
        lock.readLock().lock();
        try {
            VersionCipherTable table = versionTables.get(version);
            if (table == null) {
                throw new IllegalStateException("版本 " + version + " 不存在");
            }
            return table.encryptMap();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 获取指定版本的解密映射（密文→明文）- Map 视图
     *
     * @param version 版本号
     * @return 解密映射（不可修改的 Map 视图）
     * @throws IllegalStateException 密码表未初始化或版本不存在时抛出
     */
    public static Map<String, String> getDecryptMap(String version) {
        checkInitialized();
        lock.readLock().lock();
        try {
            VersionCipherTable table = versionTables.get(version);
            if (table == null) {
                throw new IllegalStateException("版本 " + version + " 不存在");
            }
            return table.decryptMap();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 获取当前版本的加密映射
     *
     * @return 明文转换表（不可修改的 Map 视图）
     */
    public static Map<String, String> getEncryptMap() {
        // If not initialized, currentVersion may be null, but checkInitialized throws before it is
        // used.
        return getEncryptMap(currentVersion);
    }

    /**
     * 获取当前版本的解密映射
     *
     * @return 密文转换表（不可修改的 Map 视图）
     */
    public static Map<String, String> getDecryptMap() {
        return getDecryptMap(currentVersion);
    }

    /**
     * 检查密码表是否已初始化
     *
     * @return true 如果已初始化；false 否则
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 获取加密字符长度
     *
     * @return 密文固定长度 4
     */
    public static int getCipherLength() {
        return CIPHER_LENGTH;
    }
}
