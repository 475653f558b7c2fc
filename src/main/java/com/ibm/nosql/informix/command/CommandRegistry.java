/*
 * Keeps one process-wide, ordered set of Command objects and routes each QueryRequest to the first
 * command that claims it. A static initializer fills the set once, at class load, by calling
 * per-category helpers that each pass new instances to register. At request time, process walks
 * the set, asking each command's is() whether the request belongs to it and then can() whether it
 * may run. It returns that command's response, or an unauthorized or unknown-command response
 * built by OperationValidation. getCommand looks commands up by name over the same set, and
 * getCommands exposes the set itself, so later additions or removals change what every method
 * sees.
 */
package com.ibm.nosql.informix.command;

import com.ibm.nosql.client.ResponseWrapper;
import com.ibm.nosql.informix.command.administration.AutolocateCommand;
import com.ibm.nosql.informix.command.administration.CloseSessionCommand;
import com.ibm.nosql.informix.command.administration.CloseSessionsCommand;
import com.ibm.nosql.informix.command.administration.CompactCommand;
import com.ibm.nosql.informix.command.administration.CreateCommand;
import com.ibm.nosql.informix.command.administration.CreateDatabaseCommand;
import com.ibm.nosql.informix.command.administration.CreateIndexesCommand;
import com.ibm.nosql.informix.command.administration.CreateTextIndexCommand;
import com.ibm.nosql.informix.command.administration.DropCommand;
import com.ibm.nosql.informix.command.administration.DropDatabaseCommand;
import com.ibm.nosql.informix.command.administration.DropDatabasesCommand;
import com.ibm.nosql.informix.command.administration.DropIndexesCommand;
import com.ibm.nosql.informix.command.administration.ExportCollectionCommand;
import com.ibm.nosql.informix.command.administration.GetListenersCommand;
import com.ibm.nosql.informix.command.administration.GetSessionsCommand;
import com.ibm.nosql.informix.command.administration.ImportCollectionCommand;
import com.ibm.nosql.informix.command.administration.LogRotateCommand;
import com.ibm.nosql.informix.command.administration.ReIndexCommand;
import com.ibm.nosql.informix.command.administration.RenameCollectionCommand;
import com.ibm.nosql.informix.command.administration.ShutdownCommand;
import com.ibm.nosql.informix.command.administration.StartListenerCommand;
import com.ibm.nosql.informix.command.administration.StopListenerCommand;
import com.ibm.nosql.informix.command.aggregation.AggregateCommand;
import com.ibm.nosql.informix.command.aggregation.CountCommand;
import com.ibm.nosql.informix.command.aggregation.DistinctCommand;
import com.ibm.nosql.informix.command.aggregation.GroupCommand;
import com.ibm.nosql.informix.command.aggregation.MapReduceCommand;
import com.ibm.nosql.informix.command.authentication.AuthenticateCommand;
import com.ibm.nosql.informix.command.authentication.CopyDbGetNonceCommand;
import com.ibm.nosql.informix.command.authentication.GetNonceCommand;
import com.ibm.nosql.informix.command.authentication.LockAccountsCommand;
import com.ibm.nosql.informix.command.authentication.LogoutCommand;
import com.ibm.nosql.informix.command.authentication.UnlockAccountsCommand;
import com.ibm.nosql.informix.command.diagnostic.BuildInfoCommand;
import com.ibm.nosql.informix.command.diagnostic.CollStatsCommand;
import com.ibm.nosql.informix.command.diagnostic.CursorInfoCommand;
import com.ibm.nosql.informix.command.diagnostic.DbStatsCommand;
import com.ibm.nosql.informix.command.diagnostic.DbStatusCommand;
import com.ibm.nosql.informix.command.diagnostic.DescribeCommand;
import com.ibm.nosql.informix.command.diagnostic.FeaturesCommand;
import com.ibm.nosql.informix.command.diagnostic.GetCmdLineOptsCommand;
import com.ibm.nosql.informix.command.diagnostic.GetLogCommand;
import com.ibm.nosql.informix.command.diagnostic.HostInfoCommand;
import com.ibm.nosql.informix.command.diagnostic.ListCollectionsCommand;
import com.ibm.nosql.informix.command.diagnostic.ListCommandsCommand;
import com.ibm.nosql.informix.command.diagnostic.ListDatabasesCommand;
import com.ibm.nosql.informix.command.diagnostic.ListPropertiesCommand;
import com.ibm.nosql.informix.command.diagnostic.PingCommand;
import com.ibm.nosql.informix.command.diagnostic.ProfileCommand;
import com.ibm.nosql.informix.command.diagnostic.ServerStatusCommand;
import com.ibm.nosql.informix.command.diagnostic.WhatsMyUriCommand;
import com.ibm.nosql.informix.command.geospatial.GeoNearCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.DeleteCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.EvalCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.FindAndModifyCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.GetLastErrorCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.GetPrevErrorCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.InsertCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.ResetErrorCommand;
import com.ibm.nosql.informix.command.queryandwriteoperation.UpdateCommand;
import com.ibm.nosql.informix.command.relationaldb.ConvertQueryToSqlCommand;
import com.ibm.nosql.informix.command.relationaldb.TableSchemaCommand;
import com.ibm.nosql.informix.command.relationaldb.TransactionCommand;
import com.ibm.nosql.informix.command.replication.IsDbGridCommand;
import com.ibm.nosql.informix.command.replication.IsMasterCommand;
import com.ibm.nosql.informix.command.replication.ReplSetGetStatusCommand;
import com.ibm.nosql.informix.command.sharding.AddShardCommand;
import com.ibm.nosql.informix.command.sharding.ChangeShardCollectionCommand;
import com.ibm.nosql.informix.command.sharding.EnableShardingCommand;
import com.ibm.nosql.informix.command.sharding.GetShardVersionCommand;
import com.ibm.nosql.informix.command.sharding.ListShardsCommand;
import com.ibm.nosql.informix.command.sharding.SetShardVersionCommand;
import com.ibm.nosql.informix.command.sharding.ShardCollectionCommand;
import com.ibm.nosql.informix.command.sharding.WriteBackListenCommand;
import com.ibm.nosql.informix.util.OperationValidation;
import com.ibm.nosql.request.QueryRequest;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Command registry.
 */
public class CommandRegistry {
    
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CommandRegistry() {
        
    }
    
    /**
     * Copy-on-write lets register run while process or getCommand iterate: each loop works on a
     * snapshot and never sees ConcurrentModificationException. Iteration follows insertion order,
     * and every add copies the whole array and checks equals against each entry, so duplicates by
     * equals are dropped.
     */
    private static final CopyOnWriteArraySet<Command> commands = new CopyOnWriteArraySet<Command>();
    
    static {
        // Runs once when the class loads. The order of these calls, and of the registrations
        // inside them, is the order process tries the commands. If two commands' is() accept the
        // same request, the one registered first always handles it.
        registerAdministrationCommands();
        // Aggregation commands come right after the administration ones, so an administration
        // command whose is() also accepts an aggregation request takes it first.
        registerAggregationCommands();
        registerAuthenticationCommands();
        registerDiagnosticCommands();
        registerGeospatialCommands();
        registerQueryAndWriteCommands();
        registerRelationalDbCommands();
        registerReplicationCommands();
        // Sharding commands are registered last, so each is tried only after every other category
        // has declined the request.
        registerShardingCommands();
    }
    
    /**
     * One instance is created per command and that same object serves every request routed to it,
     * so any state a command keeps in fields is shared across all callers and threads.
     */
    private static final void registerAdministrationCommands() {
        register(new AutolocateCommand());
        register(new CloseSessionCommand());
        register(new CloseSessionsCommand());
        register(new CompactCommand());
        register(new CreateCommand());
        register(new CreateIndexesCommand());
        register(new CreateTextIndexCommand());
        // This is registered after the two index commands, so if their is() checks and this one's
        // ever accept the same request, the index commands handle it.
        register(new CreateDatabaseCommand());
        register(new DropCommand());
        register(new DropDatabaseCommand());
        register(new DropDatabasesCommand());
        register(new DropIndexesCommand());
        register(new ExportCollectionCommand());
        register(new GetListenersCommand());
        register(new GetSessionsCommand());
        register(new ImportCollectionCommand());
        register(new LogRotateCommand());
        register(new ReIndexCommand());
        register(new RenameCollectionCommand());
        register(new ShutdownCommand());
        register(new StartListenerCommand());
        register(new StopListenerCommand());
    }
    
    /**
     * Each of these commands is appended after all administration commands, so its position in the
     * scan depends on the helper order in the static block as well as on the order here.
     */
    private static final void registerAggregationCommands() {
        register(new AggregateCommand());
        register(new CountCommand());
        register(new DistinctCommand());
        register(new GroupCommand());
        register(new MapReduceCommand());
    }
    
    private static final void registerAuthenticationCommands() {
        register(new AuthenticateCommand());
        register(new CopyDbGetNonceCommand());
        register(new GetNonceCommand());
        register(new LockAccountsCommand());
        register(new LogoutCommand());
        register(new UnlockAccountsCommand());
    }
    
    private static final void registerDiagnosticCommands() {
        register(new BuildInfoCommand());
        register(new CollStatsCommand());
        register(new CursorInfoCommand());
        register(new DbStatsCommand());
        // DescribeCommand sits ahead of DbStatusCommand, so on any request both would claim,
        // DescribeCommand is the one process runs.
        register(new DescribeCommand());
        register(new DbStatusCommand());
        register(new FeaturesCommand());
        register(new GetCmdLineOptsCommand());
        register(new GetLogCommand());
        register(new HostInfoCommand());
        register(new ListCollectionsCommand());
        register(new ListCommandsCommand());
        register(new ListDatabasesCommand());
        register(new ListPropertiesCommand());
        register(new PingCommand());
        register(new ProfileCommand());
        register(new ServerStatusCommand());
        register(new WhatsMyUriCommand());
    }
    
    private static final void registerGeospatialCommands() {
        // This is the only geospatial command, so the category adds a single entry to the scan.
        register(new GeoNearCommand());
    }
    
    private static final void registerQueryAndWriteCommands() {
        // Query and write commands sit behind every administration, aggregation, authentication,
        // diagnostic and geospatial command, so a frequent insert or update request is checked
        // against all of those first.
        register(new DeleteCommand());
        register(new EvalCommand());
        register(new FindAndModifyCommand());
        register(new GetLastErrorCommand());
        register(new GetPrevErrorCommand());
        register(new InsertCommand());
        register(new ResetErrorCommand());
        register(new UpdateCommand());
    }
    
    private static final void registerRelationalDbCommands() {
        // ConvertQueryToSqlCommand is placed before TransactionCommand and TableSchemaCommand, so
        // it is tried first within this group.
        register(new ConvertQueryToSqlCommand());
        register(new TransactionCommand());
        register(new TableSchemaCommand());
    }
    
    private static final void registerReplicationCommands() {
        register(new IsDbGridCommand());
        register(new IsMasterCommand());
        register(new ReplSetGetStatusCommand());
    }
    
    private static final void registerShardingCommands() {
        register(new AddShardCommand());
        register(new ChangeShardCollectionCommand());
        register(new EnableShardingCommand());
        register(new GetShardVersionCommand());
        register(new ListShardsCommand());
        register(new SetShardVersionCommand());
        register(new ShardCollectionCommand());
        register(new WriteBackListenCommand());
    }

    /**
     * Adding a command equal to one already present has no effect. Nothing checks names, so a
     * second command with the same name is kept and placed after the first. getCommand and process
     * will reach the earlier one first.
     */
    public static void register(Command command) {
        // CopyOnWriteArraySet.add reports a rejected duplicate by returning false, but that result
        // is discarded here, so a caller cannot tell whether the command was stored. The insertion
        // copies the backing array, so registering many commands after startup costs time in
        // proportion to the set size on each call.
        commands.add(command);
    }
    
    /**
     * Linear scan in registration order that returns the first command with this name. A null or
     * unmatched name gives null.
     */
    public static Command getCommand(String name) {
        // If commands A and then B both report the name "x", this returns A on every call, and B
        // can be reached only through getCommands. A command registered while this loop runs is
        // not seen until the next call.
        for (Command command : commands) {
            // The equals call is made on the command's name with the argument passed in, so a null
            // argument compares as not equal and the scan ends at the null return rather than
            // throwing.
            if (command.getName().equals(name)) {
                return command;
            }
        }
        return null;
    }
    
    /**
     * Returns the live set, not a copy. Adding through it has the same effect as register.
     */
    public static Set<Command> getCommands() {
        // Callers that iterate the returned set see a fixed snapshot. A remove through it takes
        // the command out of the scan for later process and getCommand calls, and so changes
        // routing for every client.
        return commands;
    }
    
    /**
     * The first command whose is() accepts the request decides the outcome. Later commands are
     * never consulted, even when that command's can() rejects the request. The unknown-command
     * response is sent only when no registered command claims the request.
     */
    public static ResponseWrapper process(QueryRequest queryRequest) {
        // Holds the current candidate only; its value after the loop ends is never read.
        Command command = null;
        for (Iterator<Command> iterator = commands.iterator(); iterator.hasNext();) {
            command = iterator.next();
            
            // Only the command that claims the request has its authorization checked. Commands
            // later in the order are never asked, so the cost of routing grows with the position
            // of the matching command in the set.
            if (command.is(queryRequest)) {
                
                // For example, if the third registered command claims a request and its can()
                // returns false, the caller gets the unauthorized response. A fourth command that
                // would also claim and allow the same request is never reached.
                if (command.can(queryRequest)) {
                    // The command's own response is returned as it is, and any exception it throws
                    // is not caught here, so it reaches the caller of process.
                    return command.process(queryRequest);
                }
                // An authorization failure is final and does not fall through to other commands.
                return OperationValidation.createUnauthorizedCommandResponse(queryRequest);
            }
        }
        // Reached only when every command in the snapshot returned false from is(). With an empty
        // set, this is the result for every request.
        return OperationValidation.createUnknownCommandResponse(queryRequest);
    }
    
}
