/*
 * Declares the native calls that map a game path to its encrypted asset path and return that
 * file's decrypted bytes; the class cannot be instantiated.
 */
package br.eltaza;

/** Arquivos cifrados da interface: o motor nativo mapeia o caminho e decifra. */
public final class MuCryptoJNI {
    private MuCryptoJNI() {}

    /** Caminho cifrado (relativo a files/assets) de um arquivo do jogo, ou null. */
    public static native String getEncryptedPath(String gamePath);

    /** Conteudo decifrado do arquivo em path, ou null. */
    public static native byte[] decryptFile(String path, String gamePath);
}
