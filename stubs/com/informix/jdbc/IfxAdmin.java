// Part of the stand-in for the Informix server behind com.informix.jdbc: the SQL administration API of the
// sysadmin database (admin() and task(), with command_history), the Enterprise Replication commands that
// admin('cdr', ...) runs, and ifx_shard_delete. Other servers are not stood in for: "cdr autoconfig serv"
// records the server it names (syscdrs, syssqlhosts, syscdr:servdef/hostdef), "define/change
// shardCollection" record the shard definition in syscdr:shard, and "delete server" removes a server; the
// data of a sharded collection stays on this server.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class IfxAdmin {

    static final String[] SYSCDR = {
        "CREATE TABLE shard (shard_name VARCHAR(128) PRIMARY KEY, flags INT, dbname VARCHAR(128), owner VARCHAR(32), "
                + "tabname VARCHAR(128), shard_key VARCHAR(1024), strategy VARCHAR(32), definition VARCHAR(4096))",
        "CREATE TABLE servdef (servid INT PRIMARY KEY, groupname VARCHAR(128), create_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
        "CREATE TABLE hostdef (servid INT, hostname VARCHAR(256), service VARCHAR(64))" };

    private IfxAdmin() {
    }

    /** admin(command, arguments...): runs the command; its number, negative when it failed. */
    public static int admin(Connection h2, String command, String... arguments) throws SQLException {
        StringBuilder line = new StringBuilder(command);
        for (String argument : arguments) {
            line.append(' ').append(argument == null ? "" : argument.trim());
        }
        int number = IfxServer.count(h2, "SELECT COALESCE(MAX(cmd_number), 0) + 1 FROM sysadmin.command_history");
        String message;
        int status = 0;
        try {
            // This stub runs only cdr commands through admin() and fails every other command with
            // -8301, unlike Informix, whose admin() also runs its many other administration
            // commands, such as checkpoint. The same holds for the autolocate task that task()
            // accepts.
            if (!command.trim().equalsIgnoreCase("cdr")) {
                throw IfxErrors.error(-8301, "Unknown or unsupported SQL administration command: " + command, null);
            }
            message = cdr(h2, words(line.substring(command.length())));
        } catch (SQLException e) {
            message = e.getMessage();
            status = e.getErrorCode() < 0 ? e.getErrorCode() : -1;
        }
        // The history row always records 'localhost' as cmd_hostname here, where Informix records
        // the host the command came from.
        IfxServer.update(h2, "INSERT INTO sysadmin.command_history (cmd_number, cmd_user, cmd_hostname, cmd_executed, "
                + "cmd_ret_status, cmd_ret_msg) VALUES (?, USER(), 'localhost', ?, ?, ?)", number, line.toString(), status,
                message);
        return status < 0 ? -number : number;
    }

    /** The words of a command line; double quotes hold a word with blanks. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    private static String option(List<String> words, String name) {
        int i = words.indexOf(name);
        return i >= 0 && i + 1 < words.size() ? words.get(i + 1) : null;
    }

    private static String cdr(Connection h2, List<String> w) throws SQLException {
        String verb = w.size() >= 2 ? (w.get(0) + " " + w.get(1)).toLowerCase() : "";
        if (verb.equals("autoconfig serv")) {
            String host = option(w, "--targethost");
            String port = option(w, "--targetport");
            if (host == null || port == null) {
                throw IfxErrors.error(-8302, "cdr autoconfig serv needs --targethost and --targetport", null);
            }
            defineLocal(h2);
            String group = "g_" + host.replaceAll("\\W", "_") + "_" + port;
            if (IfxServer.count(h2, "SELECT COUNT(*) FROM sysmaster.syscdrs WHERE servname = ?", group) > 0) {
                throw IfxErrors.error(-8303, "Server " + group + " is already defined for replication", null);
            }
            defineServer(h2, group, group.substring(2), host, port, "C");
            return "Server " + group + " added to the replication domain";
        }
        if (verb.equals("delete server")) {
            String group = w.size() > 2 ? w.get(2) : "";
            int servid = IfxServer.count(h2, "SELECT COALESCE(MAX(servid), 0) FROM sysmaster.syscdrs WHERE servname = ?", group);
            if (servid == 0) {
                throw IfxErrors.error(-8304, "Server " + group + " is not defined for replication", null);
            }
            IfxServer.update(h2, "DELETE FROM sysmaster.syscdrs WHERE servid = ?", servid);
            IfxServer.update(h2, "DELETE FROM syscdr.servdef WHERE servid = ?", servid);
            IfxServer.update(h2, "DELETE FROM syscdr.hostdef WHERE servid = ?", servid);
            IfxServer.update(h2, "DELETE FROM sysmaster.syssqlhosts WHERE svrgroup = ? OR dbsvrnm = ?", group, group);
            return "Server " + group + " deleted";
        }
        if (verb.equals("define shardcollection") && w.size() > 3) {
            String name = w.get(2);
            String[] table = w.get(3).split("[:.]");
            if (table.length != 3 || IfxServer.count(h2, "SELECT COUNT(*) FROM information_schema.tables "
                    + "WHERE table_schema = ? AND table_name = ?", table[0], table[2]) == 0) {
                throw IfxErrors.error(-206, "The table " + w.get(3) + " is not in the database", null);
            }
            if (IfxServer.count(h2, "SELECT COUNT(*) FROM syscdr.shard WHERE shard_name = ?", name) > 0) {
                throw IfxErrors.error(-8305, "Shard collection " + name + " is already defined", null);
            }
            String strategy = option(w, "-s");
            IfxServer.update(h2, "INSERT INTO syscdr.shard VALUES (?, ?, ?, ?, ?, ?, ?, ?)", name,
                    "expression".equals(strategy) ? 1 : 2, table[0], table[1], table[2], option(w, "-k"), strategy,
                    rest(w, "-v"));
            return "Shard collection " + name + " defined";
        }
        if (verb.equals("change shardcollection") && w.size() > 3) {
            String name = w.get(2);
            String flag = w.get(3);
            if (IfxServer.count(h2, "SELECT COUNT(*) FROM syscdr.shard WHERE shard_name = ?", name) == 0) {
                throw IfxErrors.error(-8306, "Shard collection " + name + " is not defined", null);
            }
            String definition = join(w.subList(4, w.size()));
            if (flag.equals("-a")) {
                IfxServer.update(h2, "UPDATE syscdr.shard SET definition = TRIM(definition || ' ' || ?) WHERE shard_name = ?",
                        definition, name);
            } else if (flag.equals("-r")) {
                IfxServer.update(h2, "UPDATE syscdr.shard SET definition = ? WHERE shard_name = ?", definition, name);
            } else {
                throw IfxErrors.error(-8302, "Unknown option " + flag + " of change shardCollection", null);
            }
            return "Shard collection " + name + " changed";
        }
        throw IfxErrors.error(-8301, "Unknown or unsupported cdr command: " + join(w), null);
    }

    /** The words after the value of option flag. */
    private static String rest(List<String> w, String flag) {
        int i = w.indexOf(flag);
        return i < 0 || i + 2 > w.size() ? "" : join(w.subList(i + 2, w.size()));
    }

    private static String join(List<String> words) {
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            sb.append(sb.length() > 0 ? " " : "").append(word.contains(" ") ? "\"" + word + "\"" : word);
        }
        return sb.toString();
    }

    /** This server joins replication as its first, local node. */
    private static void defineLocal(Connection h2) throws SQLException {
        if (IfxServer.count(h2, "SELECT COUNT(*) FROM sysmaster.syscdrs WHERE cnnstate = 'L'") > 0) {
            return;
        }
        List<Object[]> self = IfxSysmaster.rows(h2, "SELECT c.cf_effective, h.hostname, h.svcname FROM sysmaster.sysconfig c "
                + "LEFT JOIN sysmaster.syssqlhosts h ON h.dbsvrnm = c.cf_effective WHERE c.cf_name = 'DBSERVERNAME'");
        String name = (String) self.get(0)[0];
        IfxServer.update(h2, "DELETE FROM sysmaster.syssqlhosts WHERE dbsvrnm = ?", name);
        defineServer(h2, "g_" + name, name, self.get(0)[1] == null ? "localhost" : (String) self.get(0)[1],
                self.get(0)[2] == null ? "9088" : (String) self.get(0)[2], "L");
    }

    private static void defineServer(Connection h2, String group, String server, String host, String port, String state)
            throws SQLException {
        int servid = IfxServer.count(h2, "SELECT COALESCE(MAX(servid), 0) + 1 FROM sysmaster.syscdrs");
        IfxServer.update(h2, "INSERT INTO sysmaster.syscdrs (servid, servname, cnnstate) VALUES (?, ?, ?)", servid, group, state);
        java.sql.Timestamp created = new java.sql.Timestamp(System.currentTimeMillis() / 1000 * 1000);
        created.setNanos(servid * 1000);
        IfxServer.update(h2, "INSERT INTO syscdr.servdef (servid, groupname, create_time) VALUES (?, ?, "
                + "GREATEST(?, (SELECT COALESCE(MAX(create_time), ?) FROM syscdr.servdef)))", servid, group, created, created);
        IfxServer.update(h2, "INSERT INTO syscdr.hostdef VALUES (?, ?, ?)", servid, host, port);
        IfxServer.update(h2, "INSERT INTO sysmaster.syssqlhosts (dbsvrnm, nettype, svrtype, netprot, hostname, svcname, "
                + "options) VALUES (?, 'group', 'on', 'tcp', '-', '-', ?)", group, "i=" + servid);
        IfxServer.update(h2, "INSERT INTO sysmaster.syssqlhosts (dbsvrnm, nettype, svrtype, netprot, hostname, svcname, "
                + "options, svrgroup) VALUES (?, 'onsoctcp', 'on', 'tcp', ?, ?, ?, ?)", server, host, port, "g=" + group, group);
    }

    /** task(command, arguments...): runs an administration task and tells what it did. */
    public static String task(Connection h2, String command, String... arguments) throws SQLException {
        List<String> w = words(command.toLowerCase());
        if (w.size() >= 2 && w.get(0).equals("autolocate") && w.get(1).equals("database") && arguments.length >= 1) {
            String mode = w.size() > 2 ? w.get(2) : "add";
            String db = arguments[0].toLowerCase();
            if (!IfxServer.databaseExists(h2, db)) {
                throw IfxErrors.error(-329, "Database not found or no system permission: " + db, null);
            }
            List<String> spaces = new ArrayList<String>();
            if (arguments.length > 1) {
                for (String space : arguments[1].split(",")) {
                    if (IfxServer.count(h2, "SELECT COUNT(*) FROM sysmaster.sysdbspaces WHERE name = ?", space.trim()) == 0) {
                        throw IfxErrors.error(-8307, "Dbspace " + space.trim() + " does not exist", null);
                    }
                    spaces.add(space.trim());
                }
            }
            List<String> old = new ArrayList<String>();
            for (Object[] row : IfxSysmaster.rows(h2, "SELECT dbspaces FROM sysadmin.ifx_autolocate WHERE dbname = ?", db)) {
                old.addAll(Arrays.asList(((String) row[0]).split(",")));
            }
            old.remove("");
            if (mode.equals("add")) {
                spaces.removeAll(old);
                old.addAll(spaces);
            } else if (mode.equals("remove")) {
                old.removeAll(spaces);
            } else if (mode.equals("anywhere") || mode.equals("off")) {
                old.clear();
            } else {
                throw IfxErrors.error(-8301, "Unknown autolocate option: " + mode, null);
            }
            IfxServer.update(h2, "DELETE FROM sysadmin.ifx_autolocate WHERE dbname = ?", db);
            IfxServer.update(h2, "INSERT INTO sysadmin.ifx_autolocate VALUES (?, ?, ?)", db, mode, String.join(",", old));
            return mode.equals("off") ? "Automatic location is off for database " + db
                    : mode.equals("anywhere") ? "Database " + db + " may be placed in any dbspace"
                    : "Database " + db + " is placed automatically in dbspaces: " + String.join(",", old);
        }
        if (command.trim().equalsIgnoreCase("enable compression")) {
            return "Compression is enabled";
        }
        // Only the autolocate database commands and enable compression are handled here, and
        // enable compression only returns its message. In Informix, task() accepts the same
        // commands as admin() and differs only in returning the message instead of the command
        // number.
        throw IfxErrors.error(-8301, "Unknown or unsupported task: " + command, null);
    }

    /** ifx_shard_delete(options, table, DELETE statement): runs the delete here; the rows deleted. */
    public static int shardDelete(Connection h2, String options, String table, String delete) throws SQLException {
        Statement stmt = h2.createStatement();
        try {
            return stmt.executeUpdate(IfxSqlTranslator.translate(delete).sql);
        } finally {
            stmt.close();
        }
    }
}
