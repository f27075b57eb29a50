package serpro.receitanet;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Base das exceções não checadas do Receitanet: a chave informada é trocada pelo texto que
 * <code>Mensagens</code> associa a ela; um texto que não é chave fica como está.
 */
public class ExcecaoReceitanet extends RuntimeException {

    private String mensagem;
    private final List detalhes = new ArrayList();
    private boolean fatal;
    private int indiceArquivo = -1;

    protected ExcecaoReceitanet() {
        this(null, null, null);
    }

    protected ExcecaoReceitanet(final String chave) {
        this(chave, null, null);
    }

    protected ExcecaoReceitanet(final Throwable causa) {
        this(null, null, causa);
    }

    protected ExcecaoReceitanet(final String chave, final Throwable causa) {
        this(chave, null, causa);
    }

    protected ExcecaoReceitanet(final String chave, final Object[] args, final Throwable causa) {
        super(chave, causa);
        if (chave == null) {
            mensagem = causa == null ? null : causa.getMessage();
        } else {
            String texto = Mensagens.obterTexto(chave);
            if (texto.equals('!' + chave + '!')) {
                mensagem = chave;
            } else {
                mensagem = args == null ? texto : Mensagens.formatar(chave, args);
            }
        }
    }

    @Override
    public String getMessage() {
        String texto = mensagem;
        for (int i = 0; i < detalhes.size(); i++) {
            texto += (i == 0 ? ": " : "; ") + detalhes.get(i);
        }
        return texto;
    }

    /** Registra esta exceção no log do Receitanet. */
    public final ExcecaoReceitanet registrar() {
        ReceitanetLog.SINGLETON.registrarExcecao(Level.SEVERE, getMessage(), this);
        return this;
    }

    /** Registra esta exceção no log como aviso. */
    public final ExcecaoReceitanet reportar() {
        ReceitanetLog.SINGLETON.registrarAvisoExcecao(getMessage(), this);
        return this;
    }

    public final ExcecaoReceitanet comDetalhe(final String detalhe) {
        detalhes.add(detalhe);
        return this;
    }

    public final ExcecaoReceitanet adicionarDetalhe(final String detalhe) {
        return comDetalhe(detalhe);
    }

    /** Devolve esta exceção, pronta para ser lançada depois de receber detalhes. */
    public final ExcecaoReceitanet comoErro() {
        return this;
    }

    /** Devolve esta exceção, pronta para ser lançada. */
    public final ExcecaoReceitanet paraLancamento() {
        return this;
    }

    /** Troca a mensagem desta exceção. */
    public final ExcecaoReceitanet comMensagem(final String texto) {
        mensagem = texto;
        return this;
    }

    public final ExcecaoReceitanet marcarFatal() {
        fatal = true;
        return this;
    }

    public final boolean isFatal() {
        return fatal;
    }

    public final void setIndiceArquivo(final int indice) {
        indiceArquivo = indice;
    }

    /** @return índice do arquivo do lote em que o erro ocorreu, ou -1. */
    public final int getIndiceArquivo() {
        return indiceArquivo;
    }
}
