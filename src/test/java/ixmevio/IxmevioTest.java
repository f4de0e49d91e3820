/*
 * Seeds PostgreSQL rows with ids from 9001 up, starts five device processes from
 * stubs/target/equipo.jar, and runs Ixmevio's main in a separate JVM for each case, judging it by
 * the last JSON line it prints. The setup in prepararDatos must finish first: the tests depend on
 * its rows, its listening devices and the temporary HOME whose known_hosts holds the SSH device
 * key. The shared static list of processes lets detenerEquipos stop every device after the class.
 */
package ixmevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import SolveTix.SolveTix_2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import ec.telconet.telcos.conexion.db.ConexionDB;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de Ixmevio con la base PostgreSQL de bd/iniciar_bd.sh y los equipos de reemplazo de stubs/.
 */
public class IxmevioTest {

    /**
     * Uses the java binary of the running JVM, so the devices and the Ixmevio runs get the same
     * runtime as the tests.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static final ArrayList<Process> equipos = new ArrayList<>();

    @BeforeClass
    public static void prepararDatos() throws Exception {
        // Uses the default parameters only (null file), as every helper connection in this class
        // does.
        ConexionDB conexiones = abrir(null);
        Connection com = conexiones.getConexion("comunicacion");
        Connection infra = conexiones.getConexion("infraestructura");
        // Removes rows with ids of 9000 and above, so the inserts below with fixed ids start from
        // the same state on every run.
        for (String sql : new String[]{"DELETE FROM INFO_IP WHERE ELEMENTO_ID >= ?", "DELETE FROM INFO_ELEMENTO WHERE ID_ELEMENTO >= ?",
            "DELETE FROM ADMI_MODELO_ELEMENTO WHERE ID_MODELO_ELEMENTO >= ?"}) {
            actualizar(infra, sql, 9000);
        }
        actualizar(com, "DELETE FROM INFO_DOCUMENTO WHERE ID_DOCUMENTO >= ?", 9000);
        actualizar(com, "INSERT INTO INFO_DOCUMENTO VALUES (?, ?)", 9001, "set (puerto) (estado)");
        actualizar(com, "INSERT INTO INFO_DOCUMENTO VALUES (?, ?)", 9002, "set (puerto) (estado)\nshow (puerto)");
        actualizar(com, "INSERT INTO INFO_DOCUMENTO VALUES (?, ?)", 9003, "set vlan 100");
        actualizar(com, "INSERT INTO INFO_DOCUMENTO VALUES (?, ?)", 9004, "show (puerto)");
        String[][] elementos = {{"SSH", "127.0.0.2"}, {"7224", "127.0.0.3"}, {"R1", "127.0.0.4"}, {"6524", "127.0.0.5"}, {"MEA", "127.0.0.6"}};
        for (int i = 0; i < elementos.length; i++) {
            actualizar(infra, "INSERT INTO ADMI_MODELO_ELEMENTO VALUES (?, ?)", 9001 + i, elementos[i][0]);
            actualizar(infra, "INSERT INTO INFO_ELEMENTO VALUES (?, ?)", 9001 + i, 9001 + i);
            actualizar(infra, "INSERT INTO INFO_IP VALUES (?, ?)", 9001 + i, elementos[i][1]);
        }
        conexiones.cerrarConexiones();

        // JSch with StrictHostKeyChecking "no" adds the unknown host key to the given known_hosts.
        // That file sits in a fresh user.home, which ejecutar passes to each Ixmevio JVM, so those
        // runs find the key already known.
        iniciarEquipo(22, "ssh", "127.0.0.2", "admin", "<CLAVE_EQUIPO>");
        //la llave del equipo SSH se registra en el known_hosts de un HOME temporal
        System.setProperty("user.home", Files.createTempDirectory("casa").toString());
        File conocidos = new File(System.getProperty("user.home"), ".ssh/known_hosts");
        conocidos.getParentFile().mkdirs();
        conocidos.createNewFile();
        JSch jsch = new JSch();
        jsch.setKnownHosts(conocidos.getPath());
        Session sesion = jsch.getSession("admin", "127.0.0.2", 22);
        sesion.setPassword("<CLAVE_EQUIPO>");
        sesion.setConfig("StrictHostKeyChecking", "no");
        sesion.connect();
        sesion.disconnect();
        iniciarEquipo(23, "7224", "127.0.0.3", "admin", "<CLAVE_PRIVILEGIADA>");
        iniciarEquipo(23, "R1", "127.0.0.4", "admin", "<CLAVE_PRIVILEGIADA>");
        // Only the 6524 device gets a fifth argument, its second password for privileged mode.
        iniciarEquipo(23, "6524", "127.0.0.5", "admin", "<CLAVE_EQUIPO>", "<CLAVE_PRIVILEGIADA>");
        iniciarEquipo(23, "MEA", "127.0.0.6", "admin", "<CLAVE_EQUIPO>");
    }

    @AfterClass
    public static void detenerEquipos() {
        equipos.forEach(Process::destroy);
    }

    @Test
    public void baseDeDatosConParametrosPorDefectoYArchivo() throws Exception {
        File archivo = Files.createTempFile("parametros", ".properties").toFile();
        Files.writeString(archivo.toPath(), "puerto=5432\nbaseDatos=inventario\n");
        // Runs once with the packaged defaults (null) and once with a file that sets puerto and
        // baseDatos. Both must reach the same seeded data.
        for (String parametros : new String[]{null, archivo.getPath()}) {
            ConexionDB conexiones = abrir(parametros);
            assertEquals("set (puerto) (estado)", Ixmevio.getScript(9001, conexiones.getConexion("comunicacion")));
            assertEquals("127.0.0.4", Ixmevio.getIpDslam(9003, conexiones.getConexion("infraestructura")));
            assertEquals("6524", Ixmevio.getModeloElemento(9004, conexiones.getConexion("infraestructura")));
            conexiones.cerrarConexiones();
        }
        // ConexionDB loads the defaults and then the file, so this file replaces only clave. The
        // same defaults connected above, so a failure here shows that the file's value won.
        Files.writeString(archivo.toPath(), "clave=incorrecta\n");
        try {
            abrir(archivo.getPath());
            throw new AssertionError("el archivo de parametros no reemplazo la clave");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("ixmevio"));
        }
    }

    @Test
    public void sshConVariables() throws Exception {
        // Arguments after the database host are document id, user, protocol, element id and
        // comma-separated values. Document 9001 is "set (puerto) (estado)", so with "p1,up" the
        // device receives "set p1 up" and answers "p1 = up".
        JSONObject respuesta = ejecutar("9001", "admin", "SSH", "9001", "p1,up");
        assertEquals("OK", respuesta.get("status"));
        assertEquals("p1 = up", respuesta.get("mensaje").toString().trim());
    }

    @Test
    public void sshSinVariablesQuitaEcoYPrompt() throws Exception {
        // The comparison is exact after trim, so the reply must hold neither the echoed command
        // nor the device prompt.
        assertEquals("vlan = 100", ejecutar("9003", "admin", "SSH", "9001", "").get("mensaje").toString().trim());
    }

    @Test
    public void respuestaConErrorDaStatusError() throws Exception {
        // Document 9004 is "show (puerto)". With "nada", which is never set, the device answers
        // "error: nada not set", and Ixmevio must turn that into status ERROR.
        assertEquals("ERROR", ejecutar("9004", "admin", "SSH", "9001", "nada").get("status"));
        assertEquals("ERROR", ejecutar("9004", "admin", "TELNET", "9002", "nada").get("status"));
    }

    @Test
    public void fallosDanUnaLineaJsonConError() throws Exception {
        // User "otro" fails the device login on both protocols. Element 8999 is not among the rows
        // this class inserts.
        assertEquals("ERROR", ejecutar("9001", "otro", "SSH", "9001", "a,b").get("status"));
        assertEquals("ERROR", ejecutar("9001", "otro", "TELNET", "9002", "a,b").get("status"));
        assertEquals("ERROR", ejecutar("9001", "otro", "TELNET", "9004", "a,b").get("status"));
        assertEquals("ERROR", ejecutar("9001", "admin", "TELNET", "8999", "a,b").get("status"));
        String casa = System.getProperty("user.home");
        // The child JVM inherits user.home through ejecutar, so an empty HOME leaves it with no
        // known_hosts entry for the SSH device. The finally block restores the shared property for
        // the other tests.
        System.setProperty("user.home", Files.createTempDirectory("sinLlaves").toString());
        try {
            assertEquals("ERROR", ejecutar("9001", "admin", "SSH", "9001", "a,b").get("status")); //llave del equipo desconocida
        } finally {
            System.setProperty("user.home", casa);
        }
    }

    /**
     * The 400000 ms limit bounds how long the test may wait. The assertion expects leerHasta to
     * return null once the pattern never arrives.
     */
    @Test(timeout = 400000)
    public void sshEquipoSinRespuestaTerminaAlVencerElTemporizador() throws Exception {
        SolveTix_2 equipo = new SolveTix_2("127.0.0.2");
        equipo.conectar("admin", "<CLAVE_EQUIPO>");
        assertNull(equipo.leerHasta("patron que no llega", false));
    }

    @Test
    public void telnet7224DosLineasConVariables() throws Exception {
        JSONObject respuesta = ejecutar("9002", "admin", "TELNET", "9002", "p2,up,p2");
        assertEquals("OK", respuesta.get("status"));
        // Three values fill three placeholders in order: p2 and up for the set line, then p2 for
        // the show line. The message holds only the last command's echo, its reply and "equipo#",
        // which the 7224 device shows only after "enable".
        assertEquals("show p2\np2 = up\nequipo#", respuesta.get("mensaje"));
    }

    @Test
    public void telnetR1UnaVariableEnVariosParentesis() throws Exception {
        // Element 9003 is R1. The single value p3 must fill both placeholders of document 9001,
        // which gives "set p3 p3" and the reply "p3 = p3".
        JSONObject respuesta = ejecutar("9001", "admin", "TELNET", "9003", "p3");
        assertEquals("OK", respuesta.get("status"));
        assertTrue(respuesta.get("mensaje").toString().contains("p3 = p3"));
    }

    @Test
    public void telnet6524ModoPrivilegiado() throws Exception {
        JSONObject respuesta = ejecutar("9001", "admin", "TELNET", "9004", "p4,down");
        assertEquals("OK", respuesta.get("status"));
        // The "equipo$" prompt appears on the 6524 device only after "pm" and the right privileged
        // password, so the expectation shows privileged mode was entered.
        assertEquals("set p4 down\np4 = down\nequipo$", respuesta.get("mensaje"));
    }

    @Test
    public void telnetMeaTerminaConQuit() throws Exception {
        JSONObject respuesta = ejecutar("9001", "admin", "TELNET", "9005", "p5,up");
        assertEquals("OK", respuesta.get("status"));
        assertTrue(respuesta.get("mensaje").toString().contains("p5 = up"));
    }

    @Test
    public void telnetSinVariables() throws Exception {
        assertTrue(ejecutar("9003", "admin", "TELNET", "9003", "").get("mensaje").toString().contains("vlan = 100"));
    }

    /**
     * Both schemas get their own connection to the database on 127.0.0.1.
     */
    static ConexionDB abrir(String parametros) throws Exception {
        return new ConexionDB(new ArrayList(Arrays.asList("comunicacion", "infraestructura")), "127.0.0.1", parametros);
    }

    /**
     * Binds the values to the placeholders in order, from index 1, and runs a single update.
     */
    static void actualizar(Connection con, String sql, Object... valores) throws SQLException {
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < valores.length; i++) {
                stmt.setObject(i + 1, valores[i]);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * args[1] is the IP, because args[0] is the device type. The loop polls the port until a
     * connection succeeds. It throws on the failure where i is 101, after 102 attempts and about
     * 20 s of 200 ms sleeps.
     */
    static void iniciarEquipo(int puerto, String... args) throws Exception {
        ArrayList<String> comando = new ArrayList<>(Arrays.asList(JAVA, "-jar", "stubs/target/equipo.jar"));
        comando.addAll(Arrays.asList(args));
        equipos.add(new ProcessBuilder(comando).inheritIO().start());
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(args[1], puerto)) {
                return;
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Ejecuta el main de Ixmevio en otra JVM (termina con System.exit) y devuelve su ultima linea JSON */
    static JSONObject ejecutar(String... args) throws Exception {
        ArrayList<String> comando = new ArrayList<>(Arrays.asList(JAVA, "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "ixmevio.Ixmevio", "127.0.0.1"));
        comando.addAll(Arrays.asList(args));
        Process proceso = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reads all of stdout before waitFor, so a full output pipe cannot block the child. Only
        // the last line is parsed, so earlier output lines do not affect the result.
        String[] lineas = new String(proceso.getInputStream().readAllBytes()).trim().split("\n");
        proceso.waitFor();
        return (JSONObject) new JSONParser().parse(lineas[lineas.length - 1]);
    }
}
