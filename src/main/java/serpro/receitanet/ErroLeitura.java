/*
 * Unchecked read failure whose key ExcecaoReceitanet turns into the matching Mensagens text.
 */
package serpro.receitanet;

/** Falha de leitura. */
public class ErroLeitura extends ExcecaoReceitanet {

    public ErroLeitura(final String chave) {
        super(chave);
    }

    public ErroLeitura(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
