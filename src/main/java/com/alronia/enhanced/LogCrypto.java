/*
 * Encrypts a byte array under a password into one blob and reverses it. Each call derives a
 * 256-bit AES key with PBKDF2 from the password and a random salt, then seals the data with
 * AES-GCM. encrypt writes a header of magic, iteration count, salt and nonce, and feeds those
 * exact header bytes in as AAD. decrypt re-reads and checks the header, re-derives the key, and
 * authenticates the header and ciphertext in one doFinal. Derived key bytes are zeroed after use,
 * while the caller keeps ownership of pwd.
 */
package com.alronia.enhanced;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Self-describing encrypted log container.
 * <p>
 * Layout: {@code MAGIC | iteration | salt | nonce | AES-GCM ciphertext+tag}.
 * The 38-byte header is authenticated as additional data so tampering
 * makes decryption fail.  Keys are derived with PBKDF2-HMAC-SHA256.
 */
public final class LogCrypto {
    /**
     * Six bytes long; the fixed 38-byte header offset used by decrypt is 6 + 4 + 16 + 12, so it
     * depends on this length.
     */
    private static final byte[] MAGIC = {'Y', 'X', 'L', 'O', 'G', 1};
    /**
     * This value is written into every header, and decrypt rejects any other value.
     */
    private static final int ITERATIONS = 210_000;

    private LogCrypto() {}

    /** Encrypted bytes, including the complete self-describing header. */
    public static byte[] encrypt(byte[] plain, char[] pwd) throws Exception {
        // A fresh random salt and nonce on every call give each blob its own key and nonce pair,
        // even under the same password.
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(nonce);
        byte[] key = key(pwd, salt, ITERATIONS);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.write(MAGIC);
            data.writeInt(ITERATIONS);
            data.write(salt);
            data.write(nonce);
            // The header must be fully written before it is captured as AAD, so the AAD holds
            // exactly the 38 header bytes.
            data.flush();
            cipher.updateAAD(output.toByteArray());
            // doFinal appends the 128-bit tag, so the output length is 38 + plain.length + 16; for
            // example, 100 plaintext bytes give a 154-byte blob.
            data.write(cipher.doFinal(plain));
            data.flush();
            return output.toByteArray();
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** Authenticates and decrypts an encrypted log. */
    public static byte[] decrypt(byte[] encrypted, char[] pwd) throws Exception {
        // 54 is the 38-byte header plus the 16-byte tag, the size of a blob holding empty
        // plaintext; 8 MiB caps the input.
        if (encrypted.length < 54 || encrypted.length > 8 * 1024 * 1024)
            throw new IOException("Invalid log size");
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(encrypted));
        byte[] head = new byte[MAGIC.length];
        data.readFully(head);
        if (!Arrays.equals(head, MAGIC))
            throw new IOException("Unknown log format");
        // readInt reads big-endian, matching writeInt in encrypt.
        int iterations = data.readInt();
        if (iterations != ITERATIONS)
            throw new IOException("Unsupported KDF parameters");
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        data.readFully(salt);
        data.readFully(nonce);
        // The costly derivation runs only after the size, magic and iteration checks, so malformed
        // input is rejected cheaply.
        byte[] key = key(pwd, salt, iterations);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            // The AAD is taken from the same 38 leading bytes that encrypt authenticated. A
            // changed header or ciphertext byte, or a wrong password, makes doFinal throw
            // AEADBadTagException.
            cipher.updateAAD(Arrays.copyOf(encrypted, 38));
            return cipher.doFinal(encrypted, 38, encrypted.length - 38);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    private static byte[] key(char[] pwd, byte[] salt, int iterations) throws Exception {
        // A 256-bit output gives an AES-256 key; clearPassword in the finally block wipes the
        // spec's copy of the password even when derivation throws.
        PBEKeySpec spec = new PBEKeySpec(pwd, salt, iterations, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
