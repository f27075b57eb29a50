package serpro.receitanet.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Funções auxiliares.
 */
public final class Misc {

    private Misc() {
    }

    /**
     * Calcula o resumo dos bytes do fluxo, que é fechado ao final. Inicia o monitor e informa a
     * ele a quantidade de bytes lidos.
     *
     * @return o resumo, ou <code>null</code> se o monitor indicar cancelamento.
     */
    public static byte[] calcularHash(final String algoritmo, final InputStream fluxo,
            final IndicadorProgresso progresso) throws IOException, NoSuchAlgorithmException {
        final MessageDigest resumo = MessageDigest.getInstance(algoritmo);
        try {
            progresso.start();
            final byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int lidos;
            while ((lidos = fluxo.read(buffer)) != -1) {
                resumo.update(buffer, 0, lidos);
                total += lidos;
                progresso.setProgresso(total);
                if (progresso.foiCancelado()) {
                    return null;
                }
            }
            return resumo.digest();
        } finally {
            fluxo.close();
        }
    }

    /**
     * Um número de controle é válido quando é positivo e seu último dígito é o dígito verificador
     * módulo 11 dos demais: cada dígito, da direita para a esquerda, é multiplicado pelos pesos
     * 2, 3, ..., 9, 2, 3, ...; o resto da soma por 11 subtraído de 11 é o dígito, e 10 ou 11
     * dão 0.
     */
    public static boolean eValidoControleRFB(final long controle) {
        if (controle <= 0) {
            return false;
        }
        long numero = controle / 10;
        int soma = 0;
        int peso = 2;
        while (numero > 0) {
            soma += (int) (numero % 10) * peso;
            numero /= 10;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int digito = 11 - soma % 11;
        if (digito >= 10) {
            digito = 0;
        }
        return controle % 10 == digito;
    }
}
