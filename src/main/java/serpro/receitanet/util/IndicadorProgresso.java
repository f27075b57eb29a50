package serpro.receitanet.util;

/**
 * O que <code>Misc</code> usa de um monitor de progresso.
 */
public interface IndicadorProgresso {

    /** Inicia a exibição do progresso. */
    void start();

    /** Informa a quantidade já processada. */
    void setProgresso(long valor);

    /** @return <code>true</code> se o usuário pediu o cancelamento. */
    boolean foiCancelado();
}
