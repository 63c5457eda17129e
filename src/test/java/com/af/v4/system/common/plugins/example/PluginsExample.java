/*
 * Acts as a host program. It starts a local WeChat token server, points WechatApi at it and loads
 * the beans from a Spring context, then exercises token caching, forced refresh and a wrong
 * secret. Afterwards it round-trips a name and a phone number through the substitution cipher.
 */
package com.af.v4.system.common.plugins.example;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;
import com.af.v4.system.common.plugins.wechat.WechatApi;
import com.af.v4.system.common.plugins.wechat.WechatAuthUtils;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import weixin.WechatTokenServer;

/**
 * 示例：扮演加载本库的宿主程序，运行微信 token 鉴权与配置中心驱动的替换加密
 */
public class PluginsExample {

    public static void main(String[] args) throws Exception {
        // 启动微信 token 服务的本机替身，并让 WechatApi 指向它
        WechatTokenServer wechatServer = new WechatTokenServer("wx-demo-appid", "demo-secret");
        // The base URL that start returns is set before the Spring context is created.
        System.setProperty(WechatApi.BASE_URL_PROPERTY, wechatServer.start());

        // Scanning com.af.v4.system.common registers the plugin beans; try-with-resources closes
        // the context on exit.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            WechatAuthUtils wechat = context.getBean(WechatAuthUtils.class);
            JSONObject params = new JSONObject().put("appid", "wx-demo-appid").put("secret", "demo-secret");

            String token = wechat.authorization("org-a", params);
            // A second call for the same org is expected to return the cached token, so equals
            // prints true.
            String cached = wechat.authorization("org-a", params);
            System.out.println("org-a token：" + token);
            System.out.println("org-a 再次获取（缓存）：" + cached + "，与第一次相同：" + token.equals(cached));
            // Tokens are kept per org key, so org-b gets its own token.
            System.out.println("org-b token：" + wechat.authorization("org-b", params));
            // After a forced refresh for org-a, the next authorization fetches a new token.
            wechat.forceRefreshToken("org-a");
            System.out.println("org-a 强制刷新后的 token：" + wechat.authorization("org-a", params));
            try {
                // The params are copied before the secret is changed, so the shared params object
                // is left unchanged.
                wechat.authorization("org-c", new JSONObject(params.toMap()).put("secret", "wrong-secret"));
            } catch (ServiceException e) {
                System.out.println("错误的 secret：ServiceException " + e.getMessage());
            }

            // 密码表由 LiuLi 配置中心替身从 classpath 的 liuli/cipherTableConfig.json 提供
            SubstitutionCipherUtil.refresh();
            // refresh has already run, so the table is loaded before this first encrypt call.
            String name = SubstitutionCipherUtil.encrypt("张三丰");
            String phone = SubstitutionCipherUtil.encrypt("13812345678");
            System.out.println("姓名密文：" + name + "，解密：" + SubstitutionCipherUtil.decrypt(name));
            System.out.println("手机号密文：" + phone + "，解密：" + SubstitutionCipherUtil.decrypt(phone));
            System.out.println("isStrictCipher(" + name + ")：" + SubstitutionCipherUtil.isStrictCipher(name));
            System.out.println("isStrictCipher(张三丰)：" + SubstitutionCipherUtil.isStrictCipher("张三丰"));
        } finally {
            // Stopping the server in finally frees it even if a call above throws.
            wechatServer.stop();
        }
    }
}
