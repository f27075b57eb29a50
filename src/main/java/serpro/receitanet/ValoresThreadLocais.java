package serpro.receitanet;

import java.util.HashMap;

/**
 * <code>ThreadLocal</code> responsável pela criação de um mapa de dados de  
 * uma <code>thread</code>.
 */
final class ValoresThreadLocais extends ThreadLocal {
    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object initialValue() {
        // Each thread gets its own empty map the first time it reads the value.
        return new HashMap(4);
    }
}
