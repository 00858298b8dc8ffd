/*
 * Stand-in for the IMS server that UserManager and TokenManager post to. Serves, on loopback,
 * /<appName>/user/getUserInfo, getUserState, lockUser, unlockUser, updateUser, newUser, refreshCode
 * and /<appName>/otp/getOptKey, updateOptKey. Requests are form bodies; every answer is one line of
 * JSON {"resultCode": "000000" or an error code, "resultDesc", "userName", fields}. Users, locks,
 * sign codes and OTP seeds are kept in memory; users are seeded from a data file
 * (ims-users.txt: name|password|email|mobile number|real name). newUser issues the certificate
 * for the request it is sent, signed by a CA key made when the server is built.
 * Error codes: IE2001 no such user, IE2002 wrong password, IE2003 user locked, IE2004 user exists,
 * IE2005 bad request, IE2006 no seed, IE2404 unknown path.
 */
package cn.com.brivotia.mobile.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

public class IMSServer {
    private static final class User {
        String name, password, email = "", mobileNo = "", realName = "", signCode;
        boolean certUser, locked;
        String currentSeed;
        final Map<String, byte[]> seeds = new LinkedHashMap<>();
    }

    private final Map<String, User> users = new HashMap<>();
    private final String appName;
    private final HttpServer server;
    private final KeyPair caKey;
    private final X500Name caName = new X500Name("CN=IMS Test CA");
    private final SecureRandom random = new SecureRandom();
    private final BouncyCastleProvider bc = new BouncyCastleProvider();
    private int seedCount;

    public IMSServer(String appName, File usersFile) throws IOException, GeneralSecurityException {
        this.appName = appName;
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            User user = new User();
            user.name = f[0];
            user.password = f[1];
            user.email = f[2];
            user.mobileNo = f[3];
            user.realName = f[4];
            users.put(user.name, user);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        caKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/" + appName + "/", this::handle);
    }

    /** Starts serving; the port it listens on. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring(appName.length() + 2);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject reply;
        try {
            reply = answer(op, params);
        } catch (Exception e) {
            reply = error("IE2005", e.toString());
        }
        reply.addProperty("userName", params.get("userName"));
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders("IE2404".equals(reply.get("resultCode").getAsString()) ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject error(String code, String desc) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", code);
        reply.addProperty("resultDesc", desc);
        return reply;
    }

    private synchronized JsonObject answer(String op, Map<String, String> p) throws Exception {
        String name = p.get("userName");
        User user = name == null ? null : users.get(name);
        if ("user/newUser".equals(op)) {
            return newUser(user, p);
        }
        if (user == null) {
            return error("IE2001", "用户不存在");
        }
        JsonObject ok = error("000000", "成功");
        switch (op) {
            case "user/getUserInfo":
                if (!user.password.equals(p.get("password"))) {
                    return error("IE2002", "密码错误");
                }
                if (user.locked) {
                    return error("IE2003", "用户已锁定");
                }
                ok.addProperty("email", user.email);
                ok.addProperty("mobileNo", user.mobileNo);
                ok.addProperty("realName", user.realName);
                ok.addProperty("certUser", user.certUser);
                ok.addProperty("tokenUser", !user.seeds.isEmpty());
                ok.addProperty("locked", user.locked);
                return ok;
            case "user/getUserState":
                ok.addProperty("userState", user.locked ? "1" : "0");
                return ok;
            case "user/lockUser":
                user.locked = true;
                return ok;
            case "user/unlockUser":
                if (!user.password.equals(p.get("password"))) {
                    return error("IE2002", "密码错误");
                }
                user.locked = false;
                return ok;
            case "user/updateUser":
                if (!user.password.equals(p.get("password")) && !isCurrentOTP(user, p.get("password"))) {
                    return error("IE2002", "口令错误");
                }
                user.email = p.get("email");
                ok.addProperty("email", user.email);
                return ok;
            case "user/refreshCode":
                if (user.locked) {
                    return error("IE2003", "用户已锁定");
                }
                user.signCode = p.get("appName") + "|" + name + "|" + Hex.toHexString(bytes(16));
                ok.addProperty("signCode", user.signCode);
                return ok;
            case "otp/getOptKey":
            case "otp/updateOptKey":
                if (user.locked) {
                    return error("IE2003", "用户已锁定");
                }
                if (op.equals("otp/getOptKey")) {
                    user.currentSeed = String.valueOf(++seedCount);
                } else if (user.currentSeed == null) {
                    return error("IE2006", "种子不存在");
                }
                byte[] seed = bytes(20);
                user.seeds.put(user.currentSeed, seed);
                ok.addProperty("seedID", user.currentSeed);
                ok.addProperty("seed", Hex.toHexString(seed));
                return ok;
            default:
                return error("IE2404", "未知接口:" + op);
        }
    }

    /** Registers a certificate user and issues the certificate for its request (Base64 DER). */
    private JsonObject newUser(User existing, Map<String, String> p) throws Exception {
        if (existing != null) {
            return error("IE2004", "用户已存在");
        }
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(p.get("csr")));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.getSubjectPublicKeyInfo()))) {
            return error("IE2005", "证书请求签名无效");
        }
        long now = System.currentTimeMillis();
        byte[] cert = new X509v3CertificateBuilder(caName, new BigInteger(64, random), new Date(now),
                new Date(now + 365L * 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(caKey.getPrivate()))
                .getEncoded();
        User user = new User();
        user.name = p.get("userName");
        user.password = p.get("password");
        user.email = p.getOrDefault("email", "");
        user.mobileNo = p.getOrDefault("mobileNo", "");
        user.certUser = true;
        users.put(user.name, user);
        JsonObject ok = error("000000", "成功");
        ok.addProperty("email", user.email);
        ok.addProperty("mobileNo", user.mobileNo);
        ok.addProperty("cert", Base64.getEncoder().encodeToString(cert));
        return ok;
    }

    /** A dynamic password: HmacSHA1 OTP of one of the user's seeds, 6 digits, 30 s step, one step either side. */
    private static boolean isCurrentOTP(User user, String code) throws GeneralSecurityException {
        long counter = System.currentTimeMillis() / 1000 / 30;
        for (byte[] seed : user.seeds.values()) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(seed, "HmacSHA1"));
            for (long c = counter - 1; c <= counter + 1; c++) {
                byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(c).array());
                int o = h[h.length - 1] & 0xf;
                int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
                if (String.format("%06d", bin % 1000000).equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    private byte[] bytes(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }
}
