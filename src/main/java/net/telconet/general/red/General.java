package net.telconet.general.red;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Funciones generales de red.
 */
public class General
{
    private static final int TIMEOUT_PING = 3000;

    /**Indica si el host responde a nivel de red */
    public static boolean hostEsAlcanzable(String host)
    {
        try
        {
            return InetAddress.getByName(host).isReachable(TIMEOUT_PING);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
