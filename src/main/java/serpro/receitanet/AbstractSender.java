/*
 * Base for senders that run an action over a shared connection, with a check on array arguments
 * before they are sent.
 */
package serpro.receitanet;

import java.lang.reflect.Array;

public abstract class AbstractSender {

    private Conexao connection;

    public AbstractSender(final Conexao connection) {
        super();
        this.connection = connection;
    }

    public abstract void executar();

    protected final Conexao getConnection() {
        return connection;
    }

    /**
     * Returns true only for arrays of length 1 to 64502, so 64503 gives false and so does an empty
     * array; a non-array throws IllegalArgumentException.
     */
    protected final boolean validateArray(Object o) {
        if (o.getClass().isArray()) {
            int len;
            if ((len = Array.getLength(o)) > 0) {
                return (len <= 64502);
            } else {
                return false;
            }
        }
        throw new IllegalArgumentException("Tipo de objeto inválido (" + o.getClass() + ").");
    }
}
