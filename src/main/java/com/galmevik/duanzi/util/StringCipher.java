/*
 * Scrambles strings by XOR with a keystream that depends only on the data length, so encryptString
 * and decryptStream undo each other. Decrypting a stream that holds the encrypted bytes gives back
 * the original string. No key is passed in; generateKeyStream derives every value from the length.
 */
package com.galmevik.duanzi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class StringCipher {

    //    加密过程：
//    1.将明文字符串转化为 UTF-8 字节的列表
//    2.用明文字节长度作为参数，生成相应的密钥流
//    3.对字符串进行加密过程，对明文字节和密钥流同时做异或运算(相同取0 相异取1)
//    4.返回加密后的字节数组
    public static byte[] encryptString(String input) {
        // An empty input returns the bytes of "error" instead of ciphertext.
        if (input.equals("") || input == null) {
            return "error".getBytes();
        }
        List<Integer> asciiList = new ArrayList<>();
        byte[] array = null;
        try {
            array = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < array.length; i++) {
            asciiList.add((int) array[i]);
        }
        List<Integer> keyStream = generateKeyStream(array.length);

        byte[] finalArray = new byte[array.length];
        for (int i = 0; i < keyStream.size(); i++) {
            // Encryption XORs signed byte values, while decryption XORs the unsigned 0 to 255
            // values from read(). The cast to byte keeps only the low 8 bits, so both give the
            // same result.
            finalArray[i] = (byte) (keyStream.get(i) ^ asciiList.get(i)); //实现异或操作
        }
        return finalArray;
    }

//    解密过程
//    1.获得密文字节的长度len
//    2.以len为参数，由同样的密钥生成算法生成密钥流
//    3.用生成的密钥流对密文字节进行异或运算，得到解密后的明文字节
//    4.将明文字节按 UTF-8 转换成字符串

    public static String decryptStream(InputStream ins) {
        if (ins == null) {
            return null;
        }

        List<Integer> asciiList = new ArrayList<>();

        try {
            int b;
            while ((b = ins.read()) != -1) {
                asciiList.add(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty stream yields null. A read error partway keeps the bytes read so far.
        if (asciiList.size() <= 0) {
            return null;
        }

        List<Integer> keyStream = generateKeyStream(asciiList.size());
        byte[] sourceArray = new byte[asciiList.size()];
        for (int i = 0; i < keyStream.size(); i++) {
            sourceArray[i] = (byte) (asciiList.get(i) ^ keyStream.get(i));
        }

        try {
            return new String(sourceArray, "utf-8"); // 转化为字符串
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    //密钥流部分使用了一个伪随机序列生成算法，这里使用一个简单
//    的算法进行实现
    private static List<Integer> generateKeyStream(Integer n) {
        List<Integer> keyStream = new ArrayList<>();
        int c = 13;
        // The seed is 13 plus the length mod 64. Each next value is 255 minus (2·key³ + i) mod
        // 255, so keys stay in 1..255, and 2·255³ fits in an int. For n = 1: key 14, 2·2744 =
        // 5488, 5488 mod 255 = 133, so the key is 122, and encrypting "A" (65) gives 65 XOR 122 =
        // 59.
        int key = c + n % 64;
        for (int i = 0; i < n; i++) {
            key = 255 - (2 * key * key * key + i) % 255;
            keyStream.add(key);
        }
        return keyStream;
    }
}
