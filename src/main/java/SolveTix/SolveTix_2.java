package SolveTix;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import net.telconet.general.red.General;

/**
 * Clase diseñada para conectar dispositivos Cisco para correr los comandos reales.
 */

public class SolveTix_2 extends JSch
{
    public SolveTix_2(String hostname)
    {
        this.hostname = hostname;
    }

    /**Abre la sesion ssh y el canal shell con el equipo */
    public void inicializarConexion(String usuario, String clave) throws JSchException, IOException
    {
        prompt = ":%";
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "yes");  //solo equipos cuya llave esta en ~/.ssh/known_hosts
        setKnownHosts("~/.ssh/known_hosts");
        session = getSession(usuario, hostname, 22);    // se define host y puerto
        session.setPassword(clave); // se pone clave acceso ssh
        session.setConfig(config);
        session.connect(TIMEOUT_CONNECT);   //establece la conexion
        canal = session.openChannel("shell");   //abre canal de conexion
        datosHaciaServidor = new OutputStreamWriter(canal.getOutputStream());
        datosDesdeServidor = canal.getInputStream();
        ((ChannelShell) canal).setPtyType("vt102");
        canal.connect(TIMEOUT_CONNECT); //intenta conectar a canal
    }

    /**Conecta con el equipo y entra en modo enable */
    public void conectar(String usuario, String clave) throws JSchException, IOException
    {
        if (this.probarPing)
        {
            if (!General.hostEsAlcanzable(hostname))
            {
                throw new IOException("[ " + hostname + " ] El host no es alcanzable a nivel de red ...");
            }
        }

        this.inicializarConexion(usuario, clave);
        this.leerHasta(">", true);
        this.escribir("enable");

        this.leerHasta(prompt, true);//":%"
    }

    public boolean estaConectado()
    {
        return (null != session && session.isConnected());        
    }

    public void desconectar()
    {
        session.disconnect();
    }

    /**Envia una linea al equipo */
    public void escribir(String valor)
    {
        try
        {
            datosHaciaServidor.write(valor + "\n");
            datosHaciaServidor.flush();

            if (imprimirBuffer)
                System.out.println(valor);
        }
        catch (Exception e)
        {
            if (this.imprimirStackEnExcepcion)
                e.printStackTrace();
        }

    }

    /**Lee la salida del equipo hasta encontrar el patron (o el prompt); devuelve null si no lo encuentra */
    public String leerHasta(String patron, boolean detenerSiContienePrompt)
    {
        Timer t = new Timer(true);
        try
        {
            TimerTask temporizador = new TimerTask()
            {
                @Override
                public void run()
                {
                    continuar = false;
                    canal.disconnect(); //desbloquea la lectura en espera
                }
            };

            //tiempo maximo de lectura; al vencer el temporizador se detiene el ciclo
            t.schedule(temporizador, MAX_TIMER_RECEIVE_DATA);
            contNoData = 0;
            char ultimoCaracter = patron.charAt(patron.length() - 1);
            StringBuffer sb = new StringBuffer();
            char ch = (char) datosDesdeServidor.read();
            continuar = true;

            do
            {
                if (imprimirBuffer)
                    System.out.print(ch);

                char caracterAnterior = ch;
                sb.append(ch);

                //Aqui se manejan los --More--
                if (ch == '-')
                {
                    if (sb.toString().length() >= 8)
                    {
                        String tmpStr = sb.toString().substring(sb.toString().length() - 8, sb.toString().length());

                        if (tmpStr.equals("--More--"))
                        {
                            datosHaciaServidor.write(" \n");
                            datosHaciaServidor.flush();
                        }
                    }
                }

                if (ch == ultimoCaracter && sb.toString().endsWith(patron)) //Prompt
                {
                    t.cancel();
                    String tmpStr = sb.toString();
                    tmpStr = tmpStr.replaceAll("\b", "");
                    tmpStr = tmpStr.replaceAll("--More--", "");

                    return tmpStr;
                }

                if (detenerSiContienePrompt && sb.toString().endsWith(prompt))
                {
                    t.cancel();

                    String tmpStr = sb.toString();
                    tmpStr = tmpStr.replaceAll("\b", "");
                    tmpStr = tmpStr.replaceAll("--More--", "");

                    return tmpStr;
                }

                ch = (char) datosDesdeServidor.read();

                if (ch > 255 && ch == caracterAnterior)
                    contNoData++;

                //se deja de leer al alcanzar el maximo de lecturas sin datos
                if (contNoData >= MAX_NO_DATA)
                {
                    t.cancel();
                    continuar = false;
                }

            } while (continuar && ch > 0);
        }
        catch (Exception e)
        {
            if (this.imprimirStackEnExcepcion)
                e.printStackTrace();
        }
        finally
        {
            t.cancel();
        }

        return null;
    }

    public boolean sePermiteImprimirStackEnExcepcion()
    {
        return this.imprimirStackEnExcepcion;
    }

    public void permitirImprimirStackEnExcepcion(boolean imprimirStackEnExcepcionB)
    {
        this.imprimirStackEnExcepcion = imprimirStackEnExcepcionB;
    }

    public boolean sePermitePruebaPing()
    {
        return this.probarPing;
    }

    public void habilitarPruebaPing(boolean probarPingB)
    {
        this.probarPing = probarPingB;
    }

    public boolean sePermiteImprimirBuffer()
    {
        return this.imprimirBuffer;
    }

    public void permitirImprimirBuffer(boolean imprimirBufferB)
    {
        this.imprimirBuffer = imprimirBufferB;
    }

    public String obtenerPrompt()
    {
        return this.prompt;
    }

    //Variables usadas desde la inicializacion
    private volatile boolean continuar = false;
    private Session session;

    private static final int TIMEOUT_CONNECT = 300000;
    private static final int MAX_TIMER_RECEIVE_DATA = 300000;

    private String prompt;
    private OutputStreamWriter datosHaciaServidor;
    private InputStream datosDesdeServidor;
    Channel canal;

    //Contador de lecturas sin datos, para saber cuando se debe parar de leer
    private int contNoData = 0;
    static final int MAX_NO_DATA = 15;

    private String hostname;

    private boolean imprimirBuffer = false;//Por defecto no se necesita
    private boolean probarPing = true;//Por defecto si se prueba ping
    //Por defecto NO se necesita imprimir stack de execpciones
    private boolean imprimirStackEnExcepcion = false;
}
