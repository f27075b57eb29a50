/*
 * Validates and sends the declarations named on the command line, then saves each receipt. Each
 * file is prepared by executar before anything is sent. All files then go out in one transmit
 * call.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import serpro.receitanet.ArquivoTransmissao;
import serpro.receitanet.ConfiguracaoEnvio;
import serpro.receitanet.FileDeclaration;
import serpro.receitanet.ProgressMonitor;
import serpro.receitanet.Recibo;
import serpro.receitanet.TransmissionController;

/**
 * Exemplo de uso da biblioteca: valida e transmite as declarações informadas na linha de comando
 * e grava o recibo de cada uma ao lado dela.
 */
public class Exemplo {

    public static void main(String[] args) throws IOException {
        List arquivos = new ArrayList();
        for (String nome : args) {
            FileDeclaration declaracao =
                new FileDeclaration(new File(nome), null, ProgressMonitor.create(null));
            declaracao.executar();
            arquivos.add(declaracao);
        }
        // With exactly one argument the single-file constructor is used. Zero or several arguments
        // take the list constructor, so an empty argument list still reaches transmit.
        TransmissionController controle = arquivos.size() == 1
            ? new TransmissionController((ArquivoTransmissao) arquivos.get(0), new ConfiguracaoEnvio())
            : new TransmissionController(arquivos, new ConfiguracaoEnvio());
        controle.transmit();
        for (int i = 0; i < arquivos.size(); i++) {
            ArquivoTransmissao arquivo = (ArquivoTransmissao) arquivos.get(i);
            Recibo recibo = arquivo.getRecibo();
            // A file with no receipt gets the controller's overall results printed instead, and
            // nothing is written for it.
            if (recibo == null) {
                System.out.println(arquivo.getArquivo() + ": " + controle.getResults());
                continue;
            }
            File destino = new File(arquivo.getArquivo().getParentFile(), arquivo.getNomeArquivoRec());
            try (OutputStream saida = new FileOutputStream(destino)) {
                saida.write(recibo.getConteudo());
            }
            System.out.println(arquivo.getArquivo() + " -> " + destino);
            // The same receipt bytes are also echoed, decoded as UTF-8.
            System.out.println(new String(recibo.getConteudo(), "UTF-8"));
        }
        // Exits with status 0 even when some file got no receipt.
        System.exit(0);
    }
}
