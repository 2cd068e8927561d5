/*
 * Boots a Spring application whose startup runner does all the work, picks up mapper interfaces
 * from the mapper package and turns on annotation-driven transactions.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@SpringBootApplication
@MapperScan("uml.tech.bigdata.azkabantimedsnedunlockcommand.mapper")
@EnableTransactionManagement
public class AzkabanTimedSendUnlockCommandApplication {

    public static void main(String[] args) {
        SpringApplication.run(AzkabanTimedSendUnlockCommandApplication.class, args);
    }

}
