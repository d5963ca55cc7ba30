/*
 * Implements the RC4 stream cipher. The constructor runs the key schedule over a 256-entry
 * permutation, and each decrypt call continues the same keystream, because i, j and s persist
 * between calls.
 */
package com.app.chonglangbao.utils;

/**
 * RC4 流加密（加密与解密相同），每个实例一条密钥流
 */
public class RC4 {

    private final int[] s = new int[256];
    private int i, j;

    public RC4(byte[] key) {
        for (int k = 0; k < 256; k++) {
            s[k] = k;
        }
        for (int k = 0, m = 0; k < 256; k++) {
            // The key must not be empty; its bytes are read as unsigned values and repeat when the
            // key is shorter than 256 bytes.
            m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
            int t = s[k];
            s[k] = s[m];
            s[m] = t;
        }
    }

    public byte[] decrypt(byte[] data) {
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // Each output byte is the input byte XOR the keystream byte, so the same call also
            // encrypts. Decryption must consume the stream in the same order and from the same
            // position as the encryption did.
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
