// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.aplicacao;

/**
 * Ponto de entrada da biblioteca.
 */
public final class JSignNet {

    private static final ValidadorAssinatura VALIDADOR = new ValidadorAssinatura();

    private JSignNet() {
    }

    public static ValidadorAssinatura getValidadorAssinatura() {
        return VALIDADOR;
    }
}
