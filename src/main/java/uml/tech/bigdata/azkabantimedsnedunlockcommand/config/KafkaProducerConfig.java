/*
 * Exposes one KafkaProducerTool bean built from the configured bootstrap servers address;
 * SyncRunner receives it through its constructor to publish unlock commands.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

@Configuration
public class KafkaProducerConfig {

    @Value("${spring.kafka.producer.bootstrap-servers}")
    String address;

    @Bean
    public KafkaProducerTool kafkaProducerTool(){
        return new KafkaProducerTool(address);
    }
}
