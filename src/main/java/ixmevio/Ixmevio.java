/*
 * Looks up a network element's IP and model and a stored script in two database schemas, runs the
 * script on the element over SSH or Telnet, and prints one JSON object with "status" and "mensaje"
 * to standard output. The three lookups (getIpDslam, getScript, getModeloElemento) all finish and
 * the connections are closed before any device session opens. Each parenthesized placeholder in
 * the script is replaced by the next comma-separated variable. SSH sends the whole script through
 * ejecutarEnEquipo on a SolveTix_2 session; Telnet chooses password, prompt and login steps by
 * model and sends the script line by line. The reply is then stripped of carriage returns, pager
 * text and terminal escape codes before printing.
 */
package ixmevio;

import SolveTix.SolveTix_2;

import Telnet.Telnet_2;

import ec.telconet.telcos.conexion.db.ConexionDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class Ixmevio {

    /**
     * At least six positional arguments are expected; a seventh, the database parameters, is used
     * only when exactly seven are given, so any extra argument is ignored.
     */
    public static void main(String[] args) throws Exception {
        String host = args[0]; //ip del servidor
        int idDocumento = Integer.parseInt(args[1]);//id del documento del script
        String usuario = args[2];//usuario para loguerse
        String protocolo = args[3];//protocolo de acceso, se recibe SSH o TELNET
        int idElemento = Integer.parseInt(args[4]);//id del elemento al que se reaiza el ttco
        String vars = args[5];//variables para ejecutar en el script
        String parametersLocal = null;//parametros de conexion a base datos
        if (args.length == 7) {
            parametersLocal = args[6];
        }
        
        JSONObject jsonRespuesta = new JSONObject();//Objeto json
        
        // Every schema name later passed to getConexion must be listed here.
        ArrayList schemas = new ArrayList();
        schemas.add("comunicacion");//schemas de base de datos 
        schemas.add("infraestructura");
        ConexionDB conexiones = new ConexionDB(schemas, host, parametersLocal);
        Connection conComunicacion = conexiones.getConexion("comunicacion");
        Connection conInfraestructura = conexiones.getConexion("infraestructura");
        // If INFO_IP has no row for the element, getIpDslam returns an empty string, so ipElemento
        // becomes empty.
        String ipElemento = getIpDslam(idElemento, conInfraestructura).trim();//ip del equipo
        String script = getScript(idDocumento, conComunicacion);//script para ejecutar
        String modelo = getModeloElemento(idElemento, conInfraestructura);//modelo del elemento
        conexiones.cerrarConexiones();

        String resultado = "";
        String mensaje = "";
        String[] variables = null;
        // variables stays null when vars is empty; both protocol branches test vars.isEmpty()
        // before touching it. For example, "10,20" gives ["10","20"].
        if (!vars.isEmpty()) {
            variables = vars.split(",");//variables para ejecutar en el script se reciben con ,
        }
        try {
            if (protocolo.equalsIgnoreCase("SSH")) {//conexion ssh
                SolveTix_2 dslam = new SolveTix_2(ipElemento);
                System.out.println(ipElemento);
                System.out.println(usuario);
                // conectar first runs the reachability check, then opens the shell and enters
                // enable mode; its prompt ":%" is what ejecutarEnEquipo later reads up to.
                dslam.conectar(usuario, "<CLAVE_EQUIPO>");
                String scriptTmp = "";
                // Without variables, mensaje is never set here, so the printed status is an empty
                // string.
                if (vars.isEmpty()) {
                    resultado = ejecutarEnEquipo(dslam, script);
                } else if (variables.length > 0) { //si recibe variables en el script.
                    // Each '(' counts as one placeholder.
                    int contador = 0;
                    for (int i = 0; i < script.length(); i++) {
                        if (script.charAt(i) == '(') {
                            contador++;
                        }
                    }
                    // Example: vars "10" with three '(' in the script builds "10,10,10", so the
                    // one value fills every placeholder.
                    if (variables.length == 1 && contador > variables.length) { //una sola variable para varios parentesis: se repite en cada uno
                        String varias = "";
                        for (int i = 0; i < contador; i++) {
                            varias += (i == 0 ? "" : ",") + variables[0];
                        }
                        variables = varias.split(",");
                    }
                    int cont = 0;
                    for (int i = 0; i < script.length(); i++) {
                        if (script.charAt(i) == '(') {
                            for (int j = i + 1; j < script.length(); j++) {
                                if (script.charAt(j) == ')') {
                                    scriptTmp += variables[cont];
                                    cont++;
                                    // Together with the loop's i++, this skips the character after
                                    // ')' because it was already written as "\n" or " ".
                                    i = j + 1;
                                    if ((j + 1) < script.length()) {
                                        if (script.charAt(j + 1) == '\n') {
                                            scriptTmp += "\n";
                                            break;
                                        } else {
                                            scriptTmp += " ";
                                        }
                                    }
                                    break;
                                }
                            }

                        } else {
                            scriptTmp += script.charAt(i);
                        }
                    }
                    resultado = ejecutarEnEquipo(dslam, scriptTmp); //enviar a ejecutar el script con variables reemplazadass
                    // Matching is case-sensitive substring search; any hit replaces the whole
                    // reply with "ERROR".
                    if (resultado.contains("error") || resultado.contains("Abort") || resultado.contains("unexpected")) {
                        resultado = "ERROR";
                        mensaje = "ERROR";
                    } else {
                        mensaje = "OK";
                    }
                }
                dslam.desconectar();
            } else if (protocolo.equalsIgnoreCase("TELNET")) { //telnet
                String prompt = "";
                String scriptTmp = "";
                String clave = "";

                // Password choice by model: 6524 or MEA names get one password, 7224 or R1 names
                // the privileged one, and any other model keeps an empty string.
                if (modelo.equalsIgnoreCase("6524") || modelo.contains("MEA")) {
                    clave = "<CLAVE_EQUIPO>";
                } else if (modelo.equalsIgnoreCase("7224") || modelo.contains("R1")) {
                    clave = "<CLAVE_PRIVILEGIADA>";
                }
                Telnet_2 dslam = new Telnet_2(ipElemento, usuario, clave);
                // For 6524, a failure in connect is only printed; the finally block still sends
                // "home" and "pm", answers the privileged password prompt and waits for "$", which
                // becomes the prompt for all later reads.
                if (modelo.equalsIgnoreCase("6524")) {
                    try {
                        dslam.connect(">", ">","\n", "6524");
                    } catch (Exception e) {
                        System.out.println(e);

                    } finally {
                        dslam.escribir("home");
                        dslam.escribir("pm");
                        resultado = dslam.readUntil("Enter Privileged Command Mode Password : ");
                        dslam.escribir("<CLAVE_PRIVILEGIADA>");
                        resultado = dslam.readUntil("$");
                        prompt = "$";
                        // Stored in a static field of Telnet_2, so the value is shared by every
                        // Telnet_2 instance in this process.
                        Telnet_2.promptPrivilegios = prompt;
                    }
                } else if (modelo.equalsIgnoreCase("7224")) {//se usa un prompt y clave diferente
                    // After this login, replies are read up to "#".
                    dslam.connect(">", "#", "enable", "7224");
                    prompt = "#";
                } else if (modelo.contains("R1")) {
                    dslam.connect(">", "#", "enable", "R1");
                    prompt = "#";
                } else if (modelo.contains("MEA")) {
                    dslam.connect("#", "#", "", "MEA");
                    prompt = "#";
                }
                if (vars.isEmpty()) {//sin variables
                    // Each line is sent and read up to the prompt; resultado is overwritten each
                    // time, so only the last command's reply is reported.
                    String[] scriptSplit = script.split("\n");
                    for (int i = 0; i < scriptSplit.length; i++) {
                        dslam.escribir(scriptSplit[i]);
                        resultado = dslam.readUntil(prompt);
                    }
                } else if (variables.length > 0) { //con variables
                    int contador = 0;
                    for (int i = 0; i < script.length(); i++) {
                        if (script.charAt(i) == '(') {
                            contador++;
                        }
                    }
                    if (variables.length == 1 && contador > variables.length) { //una sola variable para varios parentesis: se repite en cada uno
                        String varias = "";
                        for (int i = 0; i < contador; i++) {
                            varias += (i == 0 ? "" : ",") + variables[0];
                        }
                        variables = varias.split(",");
                    }
                    int cont = 0;
                    for (int i = 0; i < script.length(); i++) {
                        if (script.charAt(i) == '(') {
                            for (int j = i + 1; j < script.length(); j++) {
                                if (script.charAt(j) == ')') {
                                    scriptTmp += variables[cont];
                                    cont++;
                                    i = j + 1;
                                    if ((j + 1) < script.length()) {
                                        if (script.charAt(j + 1) == '\n') {
                                            scriptTmp += "\n";
                                            break;

                                        } else if (script.charAt(j + 1) == '/') {
                                            scriptTmp += "/";
                                            break;

                                        } else {
                                            scriptTmp += " ";
                                        }
                                    }
                                    break;
                                }
                            }
                        } else {
                            scriptTmp += script.charAt(i);
                        }
                    }
                    String[] scriptSplit = scriptTmp.split("\n");
                    for (int i = 0; i < scriptSplit.length; i++) {
                        dslam.escribir(scriptSplit[i]); //se ejecutan los comandon
                        resultado = dslam.readUntil(prompt);
                    }
                    // Checks only the reply to the last command sent.
                    if (resultado.contains("error") || resultado.contains("Abort") || resultado.contains("unexpected")) {
                        resultado = "ERROR";
                        mensaje = "ERROR";
                    } else {
                        mensaje = "OK";
                    }
                }
                // MEA logout asks for confirmation, so "quit" is followed by a wait for "(y/n)"
                // and a "y" answer.
                if (modelo.contains("MEA")) {
                    dslam.escribir("quit");
                    dslam.readUntil("(y/n)");
                    dslam.escribir("y\n");
                }
                dslam.desconectar(); //se desconecta del equipo
            }
            // These MEA sequences must go before the general cleanup below, because once the ESC
            // character is removed they no longer match.
            if (modelo.contains("MEA")) {
                resultado = resultado.replace("8\u001b[1C\u001b7", "");
                resultado = resultado.replace("8\u001b[1C", "");
            }
            //limpieza de la respuesta a los comandos
            resultado = resultado.replace("\r", "");
            // Order matters: the long sequences must be removed before their shorter parts and
            // before the lone ESC character. Removing "--" also deletes any double hyphen in the
            // device's real output.
            resultado = resultado.replace("--", "");
            resultado = resultado.replace("[Q", "");
            resultado = resultado.replace("quit|D ", "");
            resultado = resultado.replace("dump|up|down]", "");
            resultado = resultado.replace("dump|down]", "");
            resultado = resultado.replace("([q]Quit,[g]Go to end,[any key]Continue...)", "");
            resultado = resultado.replace("\u001b7\u001b[7m\u001b[0m\u001b[31m ", "");
            resultado = resultado.replace("\u001b[0m\u001b[1A\u001b[2K\u001b[0m\u001b8\u001b[1A", "");
            resultado = resultado.replace("[7m", "");
            resultado = resultado.replace("[0m", "");
            resultado = resultado.replace("[31m", "");
            resultado = resultado.replace("[1A", "");
            resultado = resultado.replace("[2K", "");
            resultado = resultado.replace("\u001b", "");
            resultado = resultado.replace("[K", "");
            resultado = resultado.replace("[m[32m", "");
            resultado = resultado.replace("[1m", "");
            resultado = resultado.replace("[36m", "");

            //se imprime la respuesta en formato json
            jsonRespuesta.put("status", mensaje);
            jsonRespuesta.put("mensaje", resultado);
            System.out.println(jsonRespuesta.toJSONString());
        } catch (Exception e) {
            jsonRespuesta.put("status", "ERROR");
            // The exception's toString is wrapped in quotes as the message, with status ERROR.
            jsonRespuesta.put("mensaje", "\"" + e + "\"");
            System.out.println(jsonRespuesta.toJSONString());
        }
        // The exit code is 0 for success and for a reported error alike; callers must read
        // "status" from the JSON.
        System.exit(0);
    }

    //funcion para obtener el script desde base de datos, se pasa el id del documento (script)
    public static String getScript(int idDocumento, Connection conComunicacion) throws Exception {
        String script = "";
        // Returns an empty string when no document matches; only the first row is read.
        String sql = "SELECT MENSAJE FROM INFO_DOCUMENTO WHERE ID_DOCUMENTO='" + idDocumento + "'";
        PreparedStatement stmt = conComunicacion.prepareStatement(sql);
        ResultSet rset = stmt.executeQuery();
        if (rset.next()) {
            script = rset.getString("MENSAJE");
        }
        rset.close();
        stmt.close();
        return script;
    }

    //funcion para obtener la ip del dslam desde base de datos.
    public static String getIpDslam(int idElemento, Connection conInfraestructura) throws Exception {
        String ip = "";
        // Returns an empty string when the element has no IP row; with several rows only the first
        // is used.
        String sql = "SELECT IP FROM INFO_IP WHERE ELEMENTO_ID='" + idElemento + "'";
        PreparedStatement stmt = conInfraestructura.prepareStatement(sql);
        ResultSet rset = stmt.executeQuery();
        if (rset.next()) {
            ip = rset.getString("IP");
        }
        rset.close();
        stmt.close();
        return ip;
    }

    //funcion para obtener la modelo del dslam desde base de datos.
    public static String getModeloElemento(int idElemento, Connection conInfraestructura) throws Exception {
        // Two steps: element to model id, then model id to model name. With no element row,
        // idModelo stays 0 and the second query runs with 0, normally leaving modelo empty.
        int idModelo = 0;
        String sql = "SELECT MODELO_ELEMENTO_ID FROM INFO_ELEMENTO WHERE ID_ELEMENTO='" + idElemento + "'";
        PreparedStatement stmt = conInfraestructura.prepareStatement(sql);
        ResultSet rset = stmt.executeQuery();
        if (rset.next()) {
            idModelo = rset.getInt("MODELO_ELEMENTO_ID");
        }
        rset.close();
        stmt.close();
        String modelo = "";
        sql = "SELECT NOMBRE_MODELO_ELEMENTO FROM ADMI_MODELO_ELEMENTO WHERE ID_MODELO_ELEMENTO='" + idModelo + "'";
        stmt = conInfraestructura.prepareStatement(sql);
        rset = stmt.executeQuery();
        if (rset.next()) {
            modelo = rset.getString("NOMBRE_MODELO_ELEMENTO");
        }
        rset.close();
        stmt.close();
        return modelo;
    }

    //Ejecuta el comando y devuelve la respuesta sin el eco del comando ni las lineas con el prompt
    public static String ejecutarEnEquipo(SolveTix_2 equipo, String comando) {
        //Ingresa el comando al equipo
        equipo.escribir(comando);
        // Reads until the session prompt; passing true also stops on that same prompt, so both
        // conditions test the same text.
        String tmpResp = equipo.leerHasta(equipo.obtenerPrompt(), true);

        // Pattern.quote makes the command match literally, so characters such as '(' or '|' in it
        // are not read as regex syntax; every echoed copy is removed.
        tmpResp = tmpResp.replaceAll(Pattern.quote(comando), "");

        String[] lineas = tmpResp.split("\n");

        // Lines that contain the prompt are dropped. A single-line reply is returned as it is,
        // prompt included. Example: "\nshow ver\nIOS 15\nR1:%" keeps "", "IOS 15" after the echo
        // is removed, each followed by "\n".
        if (lineas.length > 1) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < lineas.length; i++) {
                if (!lineas[i].contains(equipo.obtenerPrompt())) {
                    sb.append(lineas[i] + "\n");
                }
            }

            tmpResp = sb.toString();
        }

        return tmpResp;
    }
}
