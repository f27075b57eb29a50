// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.erro;

/**
 * O bloco de assinatura não pôde ser lido (formato inválido).
 */
public class ErroAoLerAssinatura extends JSignException {

    public ErroAoLerAssinatura(String p_mensagem) {
        super(p_mensagem);
    }

    public ErroAoLerAssinatura(String p_mensagem, Throwable p_causa) {
        super(p_mensagem, p_causa);
    }
}
