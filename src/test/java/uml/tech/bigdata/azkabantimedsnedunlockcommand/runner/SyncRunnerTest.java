/*
 * Seeds farm_unlock_log rows in MySQL and realtime JSON in Redis under a per-run prefix, runs the
 * application once in a child JVM, then checks what reached Kafka, which rows survived, the job
 * output and its exit status. All static state is filled once in the @BeforeAll method before any
 * test runs; the tests only read it, and the @AfterAll method removes this run's rows by topic.
 * Two tests instead call SyncRunner's getLockStatus and isOnline directly.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import io.lettuce.core.RedisClient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uml.tech.bigdata.azkabantimedsnedunlockcommand.AzkabanTimedSendUnlockCommandApplication;

/**
 * Runs the application once, in a child JVM since it ends its JVM, against the servers of .ci/services.
 */
class SyncRunnerTest {

    /**
     * RUN prefixes every did and is also used as the topic, so rows and Kafka records from this
     * run stay apart from those of earlier runs, e.g. did RUN + "locked3203".
     */
    static final String RUN = "t" + System.currentTimeMillis();
    static final String NOW = DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss");
    /**
     * OLD lies 80 seconds back, past the seventy-second window checked below, so the stale vehicle
     * has the same shape as locked3203 but counts as offline.
     */
    static final String OLD = DateUtil.format(DateUtil.offsetSecond(DateUtil.date(), -80), "yyyyMMddHHmmss");
    /**
     * Keys are did suffixes; values become Redis JSON once single quotes turn into double quotes,
     * and the empty value of noRealtime means no Redis key is written at all.
     */
    static final Map<String, String> REALTIME = Map.of(
            "locked3203", "{'3203':'1','3020':'1','3014':'" + NOW + "'}",
            "locked4257", "{'4257':'6','3020':'1','3014':'" + NOW + "'}",
            "unlocked3203", "{'3203':'0'}",
            "unlocked4257", "{'4257':'0'}",
            "stale", "{'3203':'1','3020':'1','3014':'" + OLD + "'}",
            "switchedOff", "{'3203':'1','3020':'0','3014':'" + NOW + "'}",
            "notJson", "locked",
            "noRealtime", "");

    static Connection db;
    static String output;
    static int status;
    /**
     * Holds the did suffixes, with RUN stripped, of the rows still present after the job ended.
     */
    static final Set<String> stored = new HashSet<>();

    @BeforeAll
    static void runJob() throws Exception {
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/bigdata", "bigdata", "bigdata");
        var redis = RedisClient.create("redis://localhost:6379").connect().sync();
        PreparedStatement insert = db.prepareStatement("insert into farm_unlock_log values (?, ?, ?)");
        for (var vehicle : REALTIME.entrySet()) {
            insert.setString(1, RUN + vehicle.getKey());
            insert.setString(2, RUN);
            insert.setString(3, "unlock " + vehicle.getKey());
            insert.executeUpdate();
            if (!vehicle.getValue().isEmpty()) {
                redis.set("farm:realtime:" + RUN + vehicle.getKey(), vehicle.getValue().replace('\'', '"'));
            }
        }
        // Launches this JVM's own java binary with the same class path, merging stderr into stdout
        // so one stream captures every log line.
        Process job = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), AzkabanTimedSendUnlockCommandApplication.class.getName())
                .redirectErrorStream(true).start();
        // Reading the whole output before waitFor drains the pipe, so the child cannot block on a
        // full buffer while the test waits.
        output = new String(job.getInputStream().readAllBytes());
        status = job.waitFor();
        PreparedStatement select = db.prepareStatement("select did from farm_unlock_log where topic = ?");
        select.setString(1, RUN);
        ResultSet rows = select.executeQuery();
        while (rows.next()) {
            stored.add(rows.getString(1).substring(RUN.length()));
        }
    }

    @AfterAll
    static void dropRows() throws Exception {
        PreparedStatement delete = db.prepareStatement("delete from farm_unlock_log where topic = ?");
        delete.setString(1, RUN);
        delete.executeUpdate();
        db.close();
    }

    @Test
    void resendsToLockedOnlineVehiclesAndKeepsTheirRows() throws Exception {
        TopicPartition partition = new TopicPartition(RUN, 0);
        List<String> sent = new ArrayList<>();
        try (var consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "localhost:9092"),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.assign(List.of(partition));
            // The end offset is taken once, so the loop polls until everything present after the
            // job is read; the topic is new per run, so every record belongs to this run.
            consumer.seekToBeginning(List.of(partition));
            long end = consumer.endOffsets(List.of(partition)).get(partition);
            while (consumer.position(partition) < end) {
                consumer.poll(Duration.ofSeconds(1)).forEach(record -> sent.add(record.value()));
            }
        }
        // Sorted because the send order follows Map.of iteration, which is unspecified; output is
        // the failure message so job logs show when it fails.
        assertEquals(List.of("unlock locked3203", "unlock locked4257"), sent.stream().sorted().toList(), output);
        assertTrue(stored.containsAll(Set.of("locked3203", "locked4257")));
    }

    @Test
    void deletesTheRowsOfUnlockedVehicles() {
        assertFalse(stored.contains("unlocked3203") || stored.contains("unlocked4257"), output);
    }

    @Test
    void keepsWhatCannotBeSentYetAndEndsWithStatusZero() {
        assertTrue(stored.containsAll(Set.of("noRealtime", "stale", "switchedOff", "notJson")), output);
        assertTrue(output.contains("解锁指令下发任务执行完毕"), output);
        assertEquals(0, status);
    }

    @Test
    void lockStatusPrefers3203AndCounts4257FromOneToSixAsLocked() {
        // Built with null collaborators; this test and the next call only getLockStatus and
        // isOnline.
        SyncRunner runner = new SyncRunner(null, null, null);
        // When 3203 is present its value decides, giving 0 here despite 4257 being 3; 4257 alone
        // counts as locked for 1 through 6 but not 0 or 7, and an empty map gives -1.
        assertEquals(0, runner.getLockStatus(Map.of("3203", "0", "4257", "3")));
        assertEquals(1, runner.getLockStatus(Map.of("4257", "1")));
        assertEquals(1, runner.getLockStatus(Map.of("4257", "6")));
        assertEquals(0, runner.getLockStatus(Map.of("4257", "0")));
        assertEquals(0, runner.getLockStatus(Map.of("4257", "7")));
        assertEquals(-1, runner.getLockStatus(Map.of()));
    }

    @Test
    void onlineMeansReportedWithinSeventySeconds() {
        SyncRunner runner = new SyncRunner(null, null, null);
        assertTrue(runner.isOnline(NOW));
        assertFalse(runner.isOnline(OLD));
        // Empty and unparseable timestamps count as offline rather than throwing.
        assertFalse(runner.isOnline(""));
        assertFalse(runner.isOnline("soon"));
    }
}
