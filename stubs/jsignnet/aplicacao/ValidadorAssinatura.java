// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.aplicacao;

import java.security.GeneralSecurityException;
import java.security.Signature;

import jsignnet.crypto.BlocoAssinatura;
import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

/**
 * Lê e verifica blocos de assinatura (formato em {@link BlocoAssinatura}).
 */
public final class ValidadorAssinatura {

    ValidadorAssinatura() {
    }

    /**
     * @return o algoritmo de hashing registrado no bloco, que é o usado para calcular o digest
     *         do conteúdo assinado.
     */
    public Hash getAlgoritmoAssinatura(byte[] p_bloco) throws ErroAoLerAssinatura {
        return BlocoAssinatura.ler(p_bloco).getAlgoritmoHash();
    }

    /**
     * Verifica, com a chave pública do certificado registrado no bloco, se a assinatura do bloco
     * corresponde ao digest informado.
     */
    public boolean verificar(byte[] p_bloco, byte[] p_digest) throws JSignException {
        BlocoAssinatura bloco = BlocoAssinatura.ler(p_bloco);
        try {
            Signature assinatura = Signature.getInstance(bloco.getAlgoritmoAssinatura());
            assinatura.initVerify(bloco.getCertificado().getPublicKey());
            assinatura.update(p_digest);
            return assinatura.verify(bloco.getAssinatura());
        } catch (GeneralSecurityException erro) {
            throw new JSignException("Não foi possível verificar a assinatura digital.", erro);
        }
    }
}
