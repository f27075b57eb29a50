package serpro.receitanet;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * <i>Handler</i> inicial do log do Receitanet: escreve cada registro na saída de erro.
 */
final class HandlerPadrao extends Handler {

    HandlerPadrao(final byte saida) {
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(final LogRecord registro) {
        if (isLoggable(registro)) {
            System.err.print(getFormatter().format(registro));
        }
    }

    @Override
    public void flush() {
        System.err.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
