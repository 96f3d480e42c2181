/*
 * Reads the config, creates the server once, then relays each input line to handleOpcode until
 * input ends; a null server skips the loop entirely.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the database server that embeds the producer over JNI, which can't be had here. It
 * does that host's part: SAPSybaseOData.createServer(config) with the config file named by the
 * first argument, then handleOpcode(opcode, args, errorMsg) for each line "opcode args" of standard
 * input (the args' lines joined by the two characters \n), printing each reply as one line
 * "rc errorMsg" (newlines as \n). It finds the producer by reflection, as JNI does, since the
 * producer's tests depend on this module.
 */
public final class EmbeddingHost {

    private EmbeddingHost() {
    }

    public static void main(String[] args) throws Exception {
        Class<?> c = Class.forName("com.sybase.odata.producer.server.SAPSybaseOData");
        Object server = c.getMethod("createServer", String.class)
                .invoke(null, new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        Method handleOpcode = c.getMethod("handleOpcode", int.class, String.class, String[].class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server != null && (line = in.readLine()) != null;) {
            String[] op = line.trim().split(" ", 2);
            String[] errorMsg = new String[1];
            Object rc = handleOpcode.invoke(server, Integer.parseInt(op[0]), op.length > 1 ? op[1].replace("\\n", "\n") : "",
                    errorMsg);
            System.out.println(rc + " " + errorMsg[0].replace("\r", "").replace("\n", "\\n"));
        }
    }
}
