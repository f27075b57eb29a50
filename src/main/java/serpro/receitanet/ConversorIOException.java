/*
 * Turns a checked IOException into an unchecked library exception. A missing or unopenable file
 * becomes InvalidFileException; any other failure becomes ErroLeitura. Both keep the original as
 * cause.
 */
package serpro.receitanet;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Converte uma <code>IOException</code> na exceção não checada correspondente. */
public final class ConversorIOException {

    private final IOException excecao;

    public ConversorIOException(final IOException excecao) {
        this.excecao = excecao;
    }

    /**
     * Returns rather than throws, so the caller chooses where to throw.
     */
    public ExcecaoReceitanet converter() {
        if (excecao instanceof FileNotFoundException) {
            return new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente", excecao);
        }
        return new ErroLeitura("msg.erro.leitura_arquivo", excecao);
    }
}
