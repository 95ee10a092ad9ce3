/*
 * Keeps one app-private file of AES/CBC/PKCS5-encrypted data. encrypt and decrypt both use
 * deriveKey and the same IV array, so output from encrypt decrypts only with the same keyBase and
 * keyMask. saveData, loadData, hasData and deleteData move the file's raw bytes without applying
 * any cipher, so a caller stores with encrypt then saveData and reads back with loadData then
 * decrypt. Setup and I/O exceptions go to InputValidator.showFatalError, while block-size or
 * padding exceptions show a message dialog and call App.finishApp.
 */
package app.felica;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import waon.app.App;

public class SecureFileStore {
  private static final String FILENAME = "KXFZ03.dat";
  /**
   * encrypt and decrypt must share this IV for ciphertext to round-trip.
   */
  private static final byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  public static String decrypt(byte[] secureFile, byte[] keyBase, byte[] keyMask) {
    String rawData = null;

    try {
      if (secureFile == null) {
        InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
      }

      SecretKeySpec keySpec = deriveKey(keyBase, keyMask);
      Cipher securityCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      securityCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

      // Decodes with the platform default charset, the same one rawData.getBytes() uses in
      // encrypt.
      rawData = new String(securityCipher.doFinal(secureFile));
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
      InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      MessageDialog msgDlg = new MessageDialog(16, AreaDataStore.formatItemLabel("MSG_KMMZ3K"));
      msgDlg.show();
      App.finishApp();
    }

    return rawData;
  }

  // The AES key is the first 16 bytes of keyBase XORed with the first 8 bytes of keyMask repeated twice.
  private static SecretKeySpec deriveKey(byte[] keyBase, byte[] keyMask) {
    if (keyBase == null || keyMask == null) {
      InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
    }

    // keyMask needs at least 8 bytes and keyBase at least 16, or the copy or the loop throws. With
    // mask bytes m0..m7, effectiveKey is m0..m7 followed by m0..m7, so keyBytes[9] is keyBase[9] ^
    // m1.
    byte[] effectiveKey = new byte[16];
    System.arraycopy(keyMask, 0, effectiveKey, 0, 8);
    System.arraycopy(keyMask, 0, effectiveKey, 8, 8);

    byte[] keyBytes = new byte[16];
    for (int i = 0; i < 16; i++) {
      keyBytes[i] = (byte) (keyBase[i] ^ effectiveKey[i]);
    }

    // A 16-byte key selects AES-128.
    return new SecretKeySpec(keyBytes, "AES");
  }

  public static boolean deleteData() {
    if (!hasData()) {
      return false;
    }

    // Returns false when no file exists, otherwise the result of deleteFile.
    return App.getAppContext().deleteFile(FILENAME);
  }

  public static boolean saveData(byte[] mdata) {
    if (mdata == null) {
      return false;
    }

    OutputStream output = null;

    try {
      // MODE_PRIVATE replaces any existing contents instead of appending.
      output = App.getAppContext().openFileOutput(FILENAME, App.getAppContext().MODE_PRIVATE);
      output.write(mdata, 0, mdata.length);

      // The finally block still closes the stream before this value is returned.
      return true;
    } catch (IOException ex) {
      InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException ex) {
          InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
      }
    }

    return false;
  }

  public static byte[] encrypt(String rawData, byte[] keyBase, byte[] keyMask) {
    byte[] secureFile = null;

    try {
      if (rawData == null) {
        InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
      }

      SecretKeySpec keySpec = deriveKey(keyBase, keyMask);
      Cipher securityCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      securityCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
      // PKCS5 padding always adds 1 to 16 bytes, so 20 input bytes give 32 and 16 input bytes also
      // give 32.
      secureFile = securityCipher.doFinal(rawData.getBytes());
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
      InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
    } catch (IllegalBlockSizeException | BadPaddingException e) {
      MessageDialog msgDlg = new MessageDialog(16, AreaDataStore.formatItemLabel("MSG_KMMZ3J"));
      msgDlg.show();
      App.finishApp();
    }

    return secureFile;
  }

  public static byte[] loadData() {
    if (!hasData()) {
      return null;
    }

    // Reads 1024-byte chunks until read returns -1 at end of file.
    byte[] buf = new byte[1024];
    byte[] data = null;
    FileInputStream input = null;
    ByteArrayOutputStream out = null;

    try {
      input = App.getAppContext().openFileInput(FILENAME);
      out = new ByteArrayOutputStream();

      while (true) {
        int l = input.read(buf);
        if (l == -1)
          break;
        out.write(buf, 0, l);
      }

      // An empty file yields null, the same result as a missing file.
      if (out.toByteArray().length > 0) {
        data = out.toByteArray();
      }

    } catch (IOException ex) {
      InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
    } finally {
      try {
        if (input != null) {
          input.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ex) {
        InputValidator.showFatalError("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
      }
    }

    return data;
  }

  public static boolean hasData() {
    // Checks only that the file exists, so an empty file counts here even though loadData returns
    // null for it.
    return App.getAppContext().getFileStreamPath(FILENAME).exists();
  }
}
