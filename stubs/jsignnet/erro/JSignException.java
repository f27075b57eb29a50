// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.erro;

/**
 * Falha da biblioteca de assinatura digital (checada).
 */
public class JSignException extends Exception {

    public JSignException(String p_mensagem) {
        super(p_mensagem);
    }

    public JSignException(String p_mensagem, Throwable p_causa) {
        super(p_mensagem, p_causa);
    }
}
