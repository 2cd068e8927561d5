// Stand-in for sunyu.toolkit.kafka.producer.KafkaProducerTool, which no registry serves: only the
// members this project calls, written on kafka-clients.
package sunyu.toolkit.kafka.producer;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaProducerTool {

    final KafkaProducer<String, String> producer;

    public KafkaProducerTool(String bootstrapServers) {
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrapServers),
                new StringSerializer(), new StringSerializer());
    }

    /**
     * Returns once the broker has acknowledged the record, so a caller may end the JVM right after.
     */
    public void send(String topic, String value, Callback callback) throws InterruptedException, ExecutionException {
        producer.send(new ProducerRecord<>(topic, value), callback).get();
    }
}
