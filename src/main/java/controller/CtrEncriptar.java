package controller;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the configuration line of telecentro.txt (id|puesto|contrasena) with AES and writes it
 * as Base64, so it stays one line.
 */
public class CtrEncriptar {

    private static final SecretKeySpec CLAVE = new SecretKeySpec(
            "Telecentro#Clave".getBytes(StandardCharsets.UTF_8), "AES");

    public String encriptar(String texto) {
        try {
            Cipher cifrado = Cipher.getInstance("AES");
            cifrado.init(Cipher.ENCRYPT_MODE, CLAVE);
            return Base64.getEncoder().encodeToString(cifrado.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A line that is not Base64 or not encrypted with this key throws IllegalArgumentException.
     */
    public static String desencriptar(String texto) {
        try {
            Cipher cifrado = Cipher.getInstance("AES");
            cifrado.init(Cipher.DECRYPT_MODE, CLAVE);
            return new String(cifrado.doFinal(Base64.getDecoder().decode(texto.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Línea de configuración no válida", e);
        }
    }
}
