/*
 * Runs the program's mappers against the shipped support-database schema in PostgreSQL: the generic
 * CRUD handed on to tk.mybatis, and a custom mapper's XML query.
 */
package com.pelvovex.service.watchDogs.mapper;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.pelvovex.service.watchDogs.SupportDatabase;
import com.pelvovex.service.watchDogs.data.model.RaConfig;
import com.pelvovex.service.watchDogs.data.model.RaUser;
import com.pelvovex.service.watchDogs.mapper.custom.RaUserCustomMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaConfigMapper;
import com.pelvovex.service.watchDogs.mapper.mbg.RaUserMapper;

/**
 * Starts the whole application on a random port with SupportDatabase.PROPERTIES. prepare runs once
 * per class, so both tests share one database and each uses names beginning with t_.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = SupportDatabase.PROPERTIES)
class SupportDatabaseMapperTest {

    @Autowired
    private RaConfigMapper raConfigMapper;

    @Autowired
    private RaUserMapper raUserMapper;

    @Autowired
    private RaUserCustomMapper raUserCustomMapper;

    @BeforeAll
    static void freshSupportDatabase() throws Exception {
        SupportDatabase.prepare();
    }

    @Test
    void genericMapperInsertsReadsUpdatesAndDeletes() {
        RaConfig config = new RaConfig().setConfigKey("t_key").setConfigValue("a");
        // insertSelective writes only the non-null fields and fills the generated id back into
        // config.
        raConfigMapper.insertSelective(config);
        assertThat(config.getId()).isNotNull();

        RaConfig found = raConfigMapper.selectOne(new RaConfig().setConfigKey("t_key"));
        assertThat(found.getId()).isEqualTo(config.getId());
        // change holds only the id and the new value, so the selective update leaves configKey as
        // it was.
        RaConfig change = new RaConfig().setConfigValue("b");
        change.setId(config.getId());
        raConfigMapper.updateByPrimaryKeySelective(change);
        assertThat(raConfigMapper.selectByPrimaryKey(config.getId()).getConfigValue()).isEqualTo("b");

        // Two rows with the same key are inserted at once. The count of 2 below shows that both
        // are kept.
        raConfigMapper.batchInsert(Arrays.asList(new RaConfig().setConfigKey("t_batch"), new RaConfig().setConfigKey("t_batch")));
        List<RaConfig> batch = raConfigMapper.select(new RaConfig().setConfigKey("t_batch"));
        assertThat(raConfigMapper.selectCount(new RaConfig().setConfigKey("t_batch"))).isEqualTo(2);

        // Cleanup first by id list and then by primary key. The zero count and the null lookup
        // confirm both deletes.
        raConfigMapper.deleteByIds(batch.stream().map(RaConfig::getId).collect(Collectors.toList()));
        raConfigMapper.deleteByPrimaryKey(config.getId());
        assertThat(raConfigMapper.selectCount(new RaConfig().setConfigKey("t_batch"))).isZero();
        assertThat(raConfigMapper.selectByPrimaryKey(config.getId())).isNull();
    }

    @Test
    void customMapperPagesAndSortsUsers() {
        for (String name : new String[]{"t_zed", "t_amy"}) {
            RaUser user = new RaUser();
            user.setRaUserName(name);
            raUserMapper.insertSelective(user);
        }
        Map<String, Object> query = new HashMap<>();
        // The sort column is given by property name. pageStart is a row offset, not a page number,
        // as the second query's value of 2 shows.
        query.put("column", "raUserName");
        query.put("order", "asc");
        query.put("pageSize", 2);
        query.put("pageStart", 0);
        // The prepared database already holds an admin user, so the three names sort as admin,
        // t_amy, t_zed. Offset 0 with size 2 returns the first two, and offset 2 returns the last.
        assertThat(raUserCustomMapper.selectList(query)).extracting(RaUser::getRaUserName).containsExactly("admin", "t_amy");
        query.put("pageStart", 2);
        assertThat(raUserCustomMapper.selectList(query)).extracting(RaUser::getRaUserName).containsExactly("t_zed");
    }
}
