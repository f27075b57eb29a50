package serpro.receitanet;

/**
 * O servidor recusou o arquivo, antes ou durante o envio dos dados.
 */
final class RespostaCancelamento extends Resposta {
}
