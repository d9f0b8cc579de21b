/*
 * Stand-in for the platform: the platform's part in starting a job of the hosted module, from the
 * command line.
 */
package kd.bos.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;

/**
 * Usage: {@code Launcher [--store <file>] [--user <id>] [--plugin <registration>]... <command> ...},
 * each JSON argument given inline or as {@code @file}:
 * <ul>
 * <li>{@code seed <rows.json>}: saves the rows of each entity the file names;</li>
 * <li>{@code call <service> <method> [<args.json>]}: calls a method of a service named as the
 * platform names it (a {@code application.ServiceFactory} name, an {@code HRPIServiceFactory}
 * field, or a class, simple or qualified) with the JSON array of arguments;</li>
 * <li>{@code task <class> [<params.json>]}: runs a scheduled task with its parameter map;</li>
 * <li>{@code publish <queue> <message>}: publishes a message to a queue, which delivers it to the
 * consumer the module registers for it (init-center batches travel this way too);</li>
 * <li>{@code query <entity> <fields> [<filter.json>]}: prints stored rows.</li>
 * </ul>
 * The store is the H2 file {@code --store} names (default {@code data/hrpi}), so one run reads what
 * the runs before it wrote; the system property {@value EntityStore#URL_PROPERTY} overrides it. The
 * result prints as JSON; the run ends when the work it handed to thread pools is done. A failure
 * prints the module's message and exits with 1. Each
 * {@code --plugin <interface>[#<extension point>]=<class>} registers an extension plug-in for the
 * run (a class of the module, simple or qualified, or any class), in place of the default of the
 * extension point, which is named as its interface unless given.
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        try {
            Object result = run(args);
            System.out.println(JSON.toJSONString(JsonValues.toJson(result), SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
            ThreadPools.shutdownWhenDone();
        } catch (Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && !(cause instanceof KDException)) {
                cause = cause.getCause();
            }
            System.out.println("error: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
            System.exit(1);
        }
    }

    static Object run(String[] args) throws Exception {
        int at = 0;
        String store = "data/hrpi";
        long userId = RequestContext.get().getCurrUserId();
        while (at < args.length && args[at].startsWith("--")) {
            if ("--store".equals(args[at])) {
                store = args[at + 1];
            } else if ("--user".equals(args[at])) {
                userId = Long.parseLong(args[at + 1]);
            } else if ("--plugin".equals(args[at])) {
                registerPlugin(args[at + 1]);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[at]);
            }
            at += 2;
        }
        if (System.getProperty(EntityStore.URL_PROPERTY) == null) {
            System.setProperty(EntityStore.URL_PROPERTY, "jdbc:h2:file:" + Paths.get(store).toAbsolutePath());
        }
        RequestContext.set(RequestContext.create(userId, RequestContext.get().getLang()));
        String[] rest = Arrays.copyOfRange(args, at, args.length);
        if (rest.length == 0) {
            throw new IllegalArgumentException("Usage: [--store <file>] [--user <id>] seed|call|task|publish|query ...");
        }
        switch (rest[0]) {
            case "seed":
                return Seeds.load(JSON.parseObject(text(rest[1]), Feature.OrderedField));
            case "call":
                return Services.call(rest[1], rest[2], rest.length > 3 ? JSON.parseArray(text(rest[3])) : new JSONArray());
            case "task":
                return runTask(rest[1], rest.length > 2 ? JSON.parseObject(text(rest[2])) : new JSONObject());
            case "publish":
                MessagePublisher publisher = MQFactory.get().createSimplePublisher("hr", rest[1]);
                try {
                    publisher.publish(text(rest[2]));
                } finally {
                    publisher.close();
                }
                return "published to " + rest[1];
            case "query":
                return Seeds.query(rest[1], rest[2], rest.length > 3 ? JSON.parseObject(text(rest[3])) : new JSONObject());
            default:
                throw new IllegalArgumentException("Unknown command " + rest[0]);
        }
    }

    /**
     * Registers the plug-in of "&lt;interface&gt;[#&lt;extension point&gt;]=&lt;class&gt;" with
     * {@link HRPlugInProxyFactory}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerPlugin(String registration) throws ClassNotFoundException {
        int equals = registration.indexOf('=');
        if (equals <= 0) {
            throw new IllegalArgumentException("--plugin takes <interface>[#<extension point>]=<class>");
        }
        String point = registration.substring(0, equals).trim();
        int hash = point.indexOf('#');
        Class pluginType = Class.forName(hash < 0 ? point : point.substring(0, hash));
        Object plugin = TypesContainer.createInstance(Services.className(registration.substring(equals + 1).trim()));
        HRPlugInProxyFactory.register(pluginType, hash < 0 ? point : point.substring(hash + 1), plugin);
    }

    private static Object runTask(String className, Map<String, Object> params) {
        AbstractTask task = (AbstractTask) TypesContainer.createInstance(Services.className(className));
        task.execute(RequestContext.get(), JsonValues.toJava(params));
        return "task " + className + " done";
    }

    /**
     * The argument itself, or the content of the file it names after "@".
     */
    static String text(String argument) throws IOException {
        if (argument.startsWith("@")) {
            return new String(Files.readAllBytes(Paths.get(argument.substring(1))), StandardCharsets.UTF_8);
        }
        return argument;
    }
}
