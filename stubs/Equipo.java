/*
 * Equipo de red de reemplazo (stand-in) para probar Ixmevio: no es un equipo real, solo atiende el dialogo
 * que Ixmevio espera. Uso: java -jar stubs/target/equipo.jar TIPO IP USUARIO CLAVE [CLAVE_PRIVILEGIADA]
 * TIPO ssh escucha en IP:22 (SSH de Apache MINA SSHD); 6524, 7224, R1 y MEA escuchan en IP:23 (TELNET).
 * Comandos: "set NOMBRE VALOR", "show NOMBRE"; cada linea recibida se devuelve como eco.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Serves a scripted login-and-command dialogue for the device type given in args[0], either as an
 * SSH server on port 22 or as a TELNET listener on port 23 that handles each connection on its own
 * thread and asks for Username and Password itself. Both paths end in dialogo, which echoes each
 * line, switches the prompt on enable or pm, and answers set and show from the static map valores,
 * shared by every session. dialogo returns normally only after MEA's quit is confirmed with y;
 * otherwise it ends when the peer closes the connection.
 */
public class Equipo {

    static String tipo, usuario, clave, clavePrivilegiada;
    static final HashMap<String, String> valores = new HashMap<>();

    public static void main(String[] args) throws Exception {
        tipo = args[0];
        usuario = args[2];
        clave = args[3];
        clavePrivilegiada = args.length > 4 ? args[4] : "";
        if (tipo.equals("ssh")) {
            SshServer sshd = SshServer.setUpDefaultServer();
            sshd.setHost(args[1]);
            sshd.setPort(22);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            sshd.setPasswordAuthenticator((u, c, sesion) -> u.equals(usuario) && c.equals(clave));
            sshd.setShellFactory(canal -> new Consola());
            sshd.start();
            Thread.currentThread().join();
        }
        ServerSocket servidor = new ServerSocket(23, 50, InetAddress.getByName(args[1]));
        while (true) {
            Socket conexion = servidor.accept();
            new Thread(() -> {
                try (conexion) {
                    BufferedReader entrada = lector(conexion.getInputStream());
                    PrintStream salida = new PrintStream(conexion.getOutputStream());
                    enviar(salida, "Username: ");
                    String u = linea(entrada);
                    enviar(salida, "Password: ");
                    if (u.equals(usuario) && linea(entrada).equals(clave)) {
                        dialogo(entrada, salida);
                    } else {
                        enviar(salida, "\r\n% Login invalid\r\n");
                    }
                } catch (IOException e) {
                    //conexion cerrada por el cliente
                }
            }).start();
        }
    }

    /** Consola del canal shell de SSH */
    static class Consola implements Command {
        InputStream entrada;
        OutputStream salida;
        ExitCallback fin;

        public void setInputStream(InputStream in) { entrada = in; }
        public void setOutputStream(OutputStream out) { salida = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback callback) { fin = callback; }
        public void destroy(ChannelSession canal) { }

        public void start(ChannelSession canal, Environment env) {
            new Thread(() -> {
                try {
                    dialogo(lector(entrada), new PrintStream(salida));
                } catch (IOException e) {
                    //canal cerrado por el cliente
                }
                fin.onExit(0);
            }).start();
        }
    }

    static void dialogo(BufferedReader entrada, PrintStream salida) throws IOException {
        String prompt = tipo.equals("MEA") ? "equipo#" : "equipo>";
        enviar(salida, prompt);
        while (true) {
            String linea = linea(entrada).trim();
            enviar(salida, linea + "\r\n");
            String[] partes = linea.split(" +");
            if (linea.isEmpty() || (tipo.equals("6524") && linea.equals("home"))) {
                //solo se imprime el prompt
            } else if (linea.equals("enable") && (tipo.equals("ssh") || tipo.equals("7224") || tipo.equals("R1"))) {
                prompt = tipo.equals("ssh") ? "equipo:%" : "equipo#";
            } else if (linea.equals("pm") && tipo.equals("6524")) {
                enviar(salida, "Enter Privileged Command Mode Password : ");
                if (linea(entrada).equals(clavePrivilegiada)) {
                    prompt = "equipo$";
                } else {
                    enviar(salida, "\r\nerror: wrong password\r\n");
                }
            } else if (linea.equals("quit") && tipo.equals("MEA")) {
                enviar(salida, "Do you want to quit? (y/n)");
                if (linea(entrada).trim().equals("y")) {
                    return;
                }
            } else if (partes.length == 3 && partes[0].equals("set")) {
                valores.put(partes[1], partes[2]);
                enviar(salida, partes[1] + " = " + partes[2] + "\r\n");
            } else if (partes.length == 2 && partes[0].equals("show")) {
                String valor = valores.get(partes[1]);
                enviar(salida, (valor == null ? "error: " + partes[1] + " not set" : partes[1] + " = " + valor) + "\r\n");
            } else {
                enviar(salida, "error: unknown command\r\n");
            }
            enviar(salida, prompt);
        }
    }

    static BufferedReader lector(InputStream entrada) {
        return new BufferedReader(new InputStreamReader(entrada));
    }

    /** Lee una linea sin los caracteres nulos que agrega TELNET; falla si se cerro la conexion */
    static String linea(BufferedReader entrada) throws IOException {
        String linea = entrada.readLine();
        if (linea == null) {
            throw new IOException("conexion cerrada");
        }
        return linea.replace("\0", "");
    }

    static void enviar(PrintStream salida, String texto) {
        salida.print(texto);
        salida.flush();
    }
}
