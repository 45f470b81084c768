package com.galverio.tut.app.utils.helpers;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class Cryptor {
    private static final String TAG = Cryptor.class.getName();

    /**
     * Metodo que retorna un string encriptado (en Base64) de un string con formato UTF-8
     */
    public static String encryp(String valor) {

        //Creo un objeto de tipo JNcryptor
        JNCryptor cryptor = new AES256JNCryptor();

        try {
            //Invoco el metodo que me retorna el valor encriptado. Este metodo debe recibir un vector de bytes para poderlo encriptar
            byte[] chifrado = cryptor.encryptData(valor.getBytes("UTF-8"),"YOUR_CRYPTOR_PASSWORD".toCharArray());
            Log.d(TAG+"UTF",Base64.encodeToString(chifrado, Base64.DEFAULT));
            return Base64.encodeToString(chifrado, Base64.DEFAULT);
        } catch (CryptorException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //Retornamos null
        return null;
    }

    /**
     * Metodo que recibe un string encriptado y retorna el resultado desencriptado codificado en Base64.
     */
    public static String decryp(String ciphertext){
        //Creo un objeto de tipo JNcryptor
        JNCryptor cryptor = new AES256JNCryptor();
        //Creo una variable para almacenar el resultado
        String cadena=null;
        try {
            //Invoco el metodo que me retorna el valor desencriptado.
            byte[] plaintext = cryptor.decryptData(Base64.decode(ciphertext, Base64.DEFAULT),"YOUR_CRYPTOR_PASSWORD".toCharArray());
            Log.d(TAG,Base64.encodeToString(plaintext, Base64.DEFAULT));
            cadena=Base64.encodeToString(plaintext, Base64.DEFAULT);
        }catch (CryptorException e) {
            //Si algo sale mal retornamos null.
            e.printStackTrace();
            return null;
        }
        //Retornamos el string
        return cadena;
    }
}
