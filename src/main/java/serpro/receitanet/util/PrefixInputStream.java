/*
 * Caps reads from a wrapped stream at a byte count: both read methods return -1 once restante
 * reaches zero, and the bulk read asks the inner stream for no more bytes than are left.
 */
package serpro.receitanet.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fluxo que lê no máximo os primeiros <code>limite</code> bytes de outro fluxo.
 */
public final class PrefixInputStream extends FilterInputStream {

    private long restante;

    public PrefixInputStream(final InputStream in, final long limite) {
        super(in);
        this.restante = limite;
    }

    @Override
    public int read() throws IOException {
        if (restante <= 0) {
            return -1;
        }
        int lido = in.read();
        if (lido != -1) {
            restante--;
        }
        return lido;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (restante <= 0) {
            return -1;
        }
        // The int cast cannot overflow, because the minimum never exceeds len; with 10 bytes left
        // and len 4096, at most 10 bytes are requested.
        int lidos = in.read(b, off, (int) Math.min(len, restante));
        if (lidos > 0) {
            restante -= lidos;
        }
        return lidos;
    }
}
