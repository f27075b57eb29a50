package serpro.receitanet;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * <i>Handler</i> inicial do log do Receitanet: escreve cada registro na saída de erro
 * (<code>saida</code> 0) ou na saída padrão (outro valor).
 */
final class HandlerPadrao extends Handler {

    private final byte saida;

    HandlerPadrao(final byte saida) {
        this.saida = saida;
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(final LogRecord registro) {
        if (isLoggable(registro)) {
            PrintStream destino = saida == 0 ? System.err : System.out;
            destino.print(getFormatter().format(registro));
        }
    }

    @Override
    public void flush() {
        (saida == 0 ? System.err : System.out).flush();
    }

    @Override
    public void close() {
        flush();
    }
}
