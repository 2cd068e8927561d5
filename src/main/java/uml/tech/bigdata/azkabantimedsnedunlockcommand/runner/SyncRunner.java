/*
 * Runs once at startup as a batch job. Each row from selectAll is checked against its cached
 * realtime JSON in Redis. Rows whose state already reads unlocked are marked for deletion. Locked
 * rows get their stored command republished to Kafka when the checks pass. Rows run in parallel,
 * marked dids go into one shared list, they are deleted in a single call, and then the JVM exits.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.azkabantimedsnedunlockcommand.mapper.bigdata.BigdataMapper;
import uml.tech.bigdata.azkabantimedsnedunlockcommand.pojo.FarmUnlockLog;
import uml.tech.bigdata.azkabantimedsnedunlockcommand.util.Constant;

@Component
public class SyncRunner implements CommandLineRunner {

    Log log = LogFactory.get();

    final BigdataMapper bigdataMapper;

    final StringRedisTemplate stringRedisTemplate;

    final KafkaProducerTool kafkaProducerTool;

    ObjectMapper objectMapper = new ObjectMapper();

    public SyncRunner(BigdataMapper bigdataMapper, StringRedisTemplate stringRedisTemplate, KafkaProducerTool kafkaProducerTool) {
        this.bigdataMapper = bigdataMapper;
        this.stringRedisTemplate = stringRedisTemplate;
        this.kafkaProducerTool = kafkaProducerTool;
    }

    @Override
    public void run(String... args) throws Exception {
        List<FarmUnlockLog> farmUnlockLogs = bigdataMapper.selectAll();
        // Synchronized because resend runs on parallel stream threads that add to this list
        // concurrently, and a plain ArrayList could lose entries.
        List<String> delDids = Collections.synchronizedList(new ArrayList<>());

        farmUnlockLogs.parallelStream().forEach(unlockinfo -> resend(unlockinfo, delDids));

        // Skips the delete call when no row was unlocked, which includes the case where selectAll
        // returned nothing.
        if (CollUtil.isNotEmpty(delDids)) {
            bigdataMapper.deleteByDids(delDids);
        }
        System.out.println("解锁指令下发任务执行完毕" + DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss"));
        // Exits with status 0 so the process ends after one pass instead of staying up as a Spring
        // application.
        System.exit(0);
    }

    public void resend(FarmUnlockLog unlockLog, List<String> delDids) {
        // With no cached realtime entry the row is neither deleted nor resent, so it stays in the
        // table.
        String realtime = stringRedisTemplate.opsForValue().get("farm:realtime:" + unlockLog.getDid());
        if (ObjectUtil.isNotNull(realtime)) {
            try {
                Map<String, String> map = objectMapper.readValue(realtime, new TypeReference<Map<String, String>>() {
                });

                // A status of -1 matches neither branch, so such rows are also kept and nothing is
                // sent.
                int lockStatus = getLockStatus(map);
                if (lockStatus == 0) {
                    //车辆已经解锁,删除该车辆指令
                    log.info("车辆状态已经为解锁,准备删除指令:" + unlockLog.getDid());
                    delDids.add(unlockLog.getDid());
                } else if (lockStatus == 1) {
                    //车辆在锁状态
                    //判断是否打开,判断是否在线
                    if (StrUtil.isNotEmpty(map.get("3020")) && map.get("3020").equals("1") && isOnline(map.get("3014")) ) {
                        // Sent only when key "3020" holds exactly "1" and the stamp under key
                        // "3014" passes isOnline.
                        log.info("下发解锁指令:" + unlockLog.getDid());
                        kafkaProducerTool.send(unlockLog.getTopic(), unlockLog.getContent(), null);

                    } else {
                        log.info("下发状态不符:" + unlockLog.getDid());
                    }
                }
            }catch (Exception e){
                // A failure such as malformed JSON or a non-numeric lock value is logged, only
                // this row is skipped, and the other rows continue.
                log.info("运行异常:"+e.getMessage());
            }
        }
    }

    /**
     * Returns true only for a numeric yyyyMMddHHmmss stamp less than 70 seconds old; for example,
     * a stamp ending 120000 counts as online until 12:01:10 that day.
     */
    public boolean isOnline(String gpsTime) {
        boolean online = false;
        if (StrUtil.isNotEmpty(gpsTime) && NumberUtil.isNumber(gpsTime)) {
            DateTime reportTime = DateUtil.parse(gpsTime, "yyyyMMddHHmmss");
            if (DateUtil.offset(reportTime, DateField.SECOND, 70).after(DateUtil.date()))
                online = true;
        }
        return online;
    }

    // 1: locked, 0: unlocked, -1: unknown
    public int getLockStatus(Map<String, String> realtime) {
        // F3203 takes precedence: "1" means locked and any other value means unlocked. Otherwise
        // F4257 is parsed as an integer, so 3 gives 1, while 0 or 7 gives 0. With neither key, the
        // result stays -1.
        int lockStatus = -1;
        if (realtime.containsKey(Constant.F3203)) {
            if (realtime.get(Constant.F3203).equals("1")) {
                lockStatus = 1;
            } else {
                lockStatus = 0;
            }
        } else if (realtime.containsKey(Constant.F4257)) {
            if (Integer.parseInt(realtime.get(Constant.F4257)) >= 1 && Integer.parseInt(realtime.get(Constant.F4257)) <= 6) {
                lockStatus = 1;
            } else {
                lockStatus = 0;
            }
        }
        return lockStatus;
    }
}
