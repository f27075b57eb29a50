package serpro.receitanet;

/**
 * Resposta do servidor de recepção, lida por {@link ProtocoloTransmissao#proximaResposta()}.
 */
abstract class Resposta {
}
