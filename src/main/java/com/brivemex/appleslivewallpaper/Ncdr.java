/*
 * Packs image files into encrypted assets and unpacks them again. main takes a base directory,
 * wipes and recreates its assets folder, then DES-encrypts the files found in the parent's assets
 * and drawable folders and in res/drawable. Each result is written under basedir/assets with a
 * name that is itself encrypted and Base64 URL encoded. Files in res/drawable whose names contain
 * "launcher" stay in place, and the others are deleted after encryption. decodeFile and
 * decryptName reverse the content and name encryption with the same built-in key, and encrypt and
 * decrypt write relative to basedir, so main must set it before they run.
 */
package com.brivemex.appleslivewallpaper;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Ncdr {
    /**
     * Root taken from the first program argument; every output path is built from it.
     */
    private static String basedir;

    public static void main(String[] args) throws Throwable {
        basedir = args[0];
        // Clears output from an earlier run so stale encrypted names do not remain beside new
        // ones.
        deleteDirectory(new File(basedir+"/assets"));
        new File(basedir+"/assets").mkdir();

        try {
            // listFiles returns null when the folder is missing, and iterating null throws the
            // NullPointerException caught below, so an absent folder just skips this loop.
            for (File f : new File(new File(basedir).getParent()+"/assets").listFiles()) {
                encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), f);
            }
        } catch (NullPointerException ignored) {}
        try {
            for (File f : new File(new File(basedir).getParent()+"/drawable").listFiles()) {
                encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), f);
            }
        } catch (NullPointerException ignored) {}
        try {
            for (File f : new File(basedir+"/res/drawable").listFiles()) {
                // Launcher icons stay as plain resources, while every other drawable is moved into
                // encrypted assets.
                if (!f.getName().contains("launcher")) {
                    encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), f);
                    f.delete();
                }
            }
        } catch (NullPointerException ignored) {}
    }

    public static void encrypt(String key, File file) throws Throwable {
        encryptOrDecrypt(key, Cipher.ENCRYPT_MODE, file);
    }

    public static void decrypt(String key, File file) throws Throwable {
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, file);
    }

    /**
     * Builds a DES key from the given string, then either encrypts the file's contents into an
     * asset with an encrypted name or decrypts them into an asset that keeps the same name.
     */
    private static void encryptOrDecrypt(String key, int mode, File file) throws Throwable {
        // DESKeySpec uses only the first 8 bytes of the key and throws InvalidKeyException if
        // fewer are given.
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey desKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            FileInputStream fis = new FileInputStream(file);
            // Reading through the cipher stream means getBytes returns ciphertext, including the
            // final padded block emitted when the source reaches end of stream.
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            byte[] out = getBytes(cis);
            cis.close();
            fis.close();
            // Encrypting the name as well keeps the stored asset from showing the source file
            // name; decryptName recovers it.
            File f = new File(basedir + "/assets/" + encryptName(file.getName()));
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(out);
            fos.flush();
            fos.close();
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            FileInputStream fis = new FileInputStream(file);
            byte[] bytes = getBytes(fis);
            fis.close();
            File f = new File(basedir+"/assets/" + file.getName());
            FileOutputStream fos = new FileOutputStream(f);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            cos.write(bytes);
            cos.flush();
            // Closing the cipher stream runs the final cipher step, which writes the last block;
            // flush alone does not.
            cos.close();
        }
    }

    /**
     * Encrypts a file name with the built-in key and returns URL-safe Base64, whose alphabet has
     * no '/', so the result is a single valid file name. With block padding, the 5-byte name
     * "a.png" becomes 8 cipher bytes and then 12 Base64 characters.
     */
    @SuppressLint("NewApi")
    public static String encryptName(String name) {
        byte[] encryptedText = null;
        Cipher cipher = null;
        try {

            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(dks);

            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        byte[] plainText = null;
        try {
            plainText = name.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            encryptedText = cipher.doFinal(plainText);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return Base64.getUrlEncoder().encodeToString(encryptedText);
    }

    /**
     * Reverses encryptName, returning an empty string instead of throwing when the input is not
     * one of its outputs. For example, "logo.png" fails at the Base64 step because '.' is outside
     * the URL alphabet.
     */
    @SuppressLint("NewApi")
    public static String decryptName(String name) {
        Cipher cipher = null;
        byte[] decryptedText = null;
        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(dks);

            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] cipherText = null;
        try {
            cipherText = Base64.getUrlDecoder().decode(name);
        } catch (IllegalArgumentException e) {
            return "";
        }

        try {
            // A wrong length or padding means the name did not come from encryptName, so this also
            // yields "".
            decryptedText = cipher.doFinal(cipherText);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return "";
        }
        try {
            name = new String(decryptedText, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            name = "";
        }
        return name;
    }

    /**
     * Deletes a folder tree depth first, because File.delete fails on a non-empty directory.
     * Returns the result of deleting path itself, which is false when it did not exist.
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return path.delete();
    }

    /**
     * Decrypts a whole encrypted asset stream into memory with the built-in key, the counterpart
     * of the encrypt branch of encryptOrDecrypt.
     */
    @SuppressLint("NewApi")
    public static byte[] decodeFile(InputStream fis) {
        byte[] buf = null;

        try {
            DESKeySpec dks = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = getBytes(fis);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CipherOutputStream cos = new CipherOutputStream(baos, cipher);
            cos.write(bytes);
            cos.flush();
            // Closing the cipher stream writes the last decrypted block into baos and strips the
            // padding.
            cos.close();

            buf = new byte[1024];
            int len;
            while ((len = fis.read(buf, 0, 1024)) != -1) {
                baos.write(buf, 0, len);
            }
            fis.close();

            return baos.toByteArray();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buf;
    }

    /**
     * Reads a stream to its end into one array, taking 1024 bytes per read for general streams.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        // For an in-memory stream, available() is the remaining length, so a single read gets
        // everything.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf, 0, size)) != -1) {
            bos.write(buf, 0, len);
        }

        return bos.toByteArray();
    }
}
