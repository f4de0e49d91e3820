package ec.telconet.telcos.conexion.db;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Conexiones JDBC a la base de datos PostgreSQL, una por cada schema.
 */
public class ConexionDB
{
    private final HashMap<String, Connection> conexiones = new HashMap<String, Connection>();

    /**Abre una conexion por schema; parametersLocal es la ruta de un archivo de parametros que reemplaza a los de por defecto */
    public ConexionDB(ArrayList schemas, String host, String parametersLocal) throws Exception
    {
        Properties parametros = new Properties();
        try (InputStream entrada = ConexionDB.class.getResourceAsStream("/conexionDB.properties"))
        {
            parametros.load(entrada);
        }
        if (parametersLocal != null)
        {
            try (InputStream entrada = new FileInputStream(parametersLocal))
            {
                parametros.load(entrada);
            }
        }
        String url = "jdbc:postgresql://" + host + ":" + parametros.getProperty("puerto") + "/" + parametros.getProperty("baseDatos");
        for (Object schema : schemas)
        {
            Connection conexion = DriverManager.getConnection(url, parametros.getProperty("usuario"), parametros.getProperty("clave"));
            conexion.setSchema((String) schema);
            conexiones.put((String) schema, conexion);
        }
    }

    public Connection getConexion(String schema)
    {
        return conexiones.get(schema);
    }

    public void cerrarConexiones() throws SQLException
    {
        for (Connection conexion : conexiones.values())
        {
            conexion.close();
        }
    }
}
