package Telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Clase para conectar por TELNET (puerto 23) a los equipos y correr los comandos.
 */
public class Telnet_2
{
    public Telnet_2(String ip, String usuario, String clave)
    {
        this.ip = ip;
        this.usuario = usuario;
        this.clave = clave;
    }

    /**Ingresa al equipo con usuario y clave y, si hay comando privilegiado, entra en modo privilegiado */
    public void connect(String promptIngreso, String promptPrivilegiado, String comandoPrivilegiado, String modelo) throws IOException
    {
        this.modelo = modelo;
        telnet.setReaderThread(false);
        telnet.setConnectTimeout(TIMEOUT);
        telnet.connect(ip, 23);
        telnet.setSoTimeout(TIMEOUT);
        datosDesdeServidor = telnet.getInputStream();
        datosHaciaServidor = telnet.getOutputStream();

        readUntil("Username:");
        escribir(usuario);
        readUntil("Password:");
        escribir(clave);
        readUntil(promptIngreso);

        if (!comandoPrivilegiado.isEmpty())
        {
            escribir(comandoPrivilegiado);
            readUntil(promptPrivilegiado);
            promptPrivilegios = promptPrivilegiado;
        }
    }

    /**Envia una linea al equipo */
    public void escribir(String valor) throws IOException
    {
        datosHaciaServidor.write((valor + "\n").getBytes());
        datosHaciaServidor.flush();
    }

    /**Lee la salida del equipo hasta el patron, incluido; falla si no llega a tiempo o se cierra la conexion */
    public String readUntil(String patron) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            int ch;
            while ((ch = datosDesdeServidor.read()) != -1)
            {
                sb.append((char) ch);
                if (sb.toString().endsWith(patron))
                {
                    return sb.toString();
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            //se reporta abajo
        }
        throw new IOException("[ " + ip + " ] modelo " + modelo + ": no se recibio '" + patron + "'");
    }

    public void desconectar() throws IOException
    {
        telnet.disconnect();
    }

    //Prompt del modo privilegiado
    public static String promptPrivilegios;

    private static final int TIMEOUT = 30000;

    private final TelnetClient telnet = new TelnetClient();
    private InputStream datosDesdeServidor;
    private OutputStream datosHaciaServidor;

    private String ip;
    private String usuario;
    private String clave;
    private String modelo = "";
}
