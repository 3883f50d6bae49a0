-- 支撑库结构（PostgreSQL 代替 XuguDB）：每个存储模型一张表，列名为字段名的下划线形式
CREATE TABLE IF NOT EXISTS exp_job_quest (
    id bigserial primary key,
    taskname text,
    source_connection_id bigint,
    source_path text,
    goal_path text,
    type integer,
    creation_time timestamp,
    execution_start_time timestamp,
    execution_end_time timestamp,
    create_id bigint
);

CREATE TABLE IF NOT EXISTS exp_log (
    id bigserial primary key,
    job_id bigint,
    job_obj_id bigint,
    level text,
    content text,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS hi_job (
    id bigserial primary key,
    connection_id bigint,
    job_name text,
    job_backup boolean,
    way integer,
    engine text,
    local_file_dir text,
    time_cron text,
    time_cron_file_time boolean,
    time_cron_start_time timestamp,
    time_cron_end_time timestamp,
    time_cron_run boolean,
    create_time timestamp,
    update_time timestamp,
    create_id bigint,
    update_id bigint,
    actual_id bigint,
    local_file_slice_size integer
);

CREATE TABLE IF NOT EXISTS hi_job_record (
    id bigserial primary key,
    job_id bigint,
    connection_name text,
    way integer,
    job_backup boolean,
    manual_exec boolean,
    local_file_dir text,
    status integer,
    create_time timestamp,
    update_time timestamp,
    create_id bigint,
    update_id bigint
);

CREATE TABLE IF NOT EXISTS hi_job_record_log (
    id bigserial primary key,
    job_record_id bigint,
    level text,
    content text,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS hi_job_record_server (
    id bigserial primary key,
    job_record_id bigint,
    server_plan integer,
    server_level integer,
    server_object text,
    server_dest_object text,
    server_file_name text,
    server_on_line boolean,
    server_encryptor text,
    server_rebuild_index boolean,
    server_compress boolean,
    create_time timestamp,
    update_time timestamp,
    create_id bigint,
    update_id bigint,
    server_cmd text
);

CREATE TABLE IF NOT EXISTS hi_job_server (
    id bigserial primary key,
    job_id bigint,
    server_plan integer,
    server_level integer,
    server_object text,
    server_dest_object text,
    server_file_name text,
    server_on_line boolean,
    server_encryptor text,
    server_rebuild_index boolean,
    server_compress boolean,
    create_time timestamp,
    update_time timestamp,
    create_id bigint,
    update_id bigint,
    server_cmd text
);

CREATE TABLE IF NOT EXISTS hi_job_tmp (
    id bigserial primary key,
    parent_id bigint,
    type integer,
    object_name text,
    tag boolean,
    exec_mode text,
    restore_thread_count integer,
    restore_thread_data_count integer
);

CREATE TABLE IF NOT EXISTS ho_job (
    id bigserial primary key,
    source_connection_id bigint,
    target_connection_id bigint,
    job_name text,
    batch_size bigint,
    stream_batch_size bigint,
    create_time timestamp,
    update_time timestamp,
    create_id bigint,
    update_id bigint,
    parallel_count integer,
    job_type integer,
    check_size bigint,
    visible integer,
    write_count integer,
    rafield_id bigint,
    read_count integer
);

CREATE TABLE IF NOT EXISTS ho_job_task (
    id bigserial primary key,
    job_id bigint,
    job_name text,
    job_type integer,
    job_source_conn_id bigint,
    job_source_conn_name text,
    job_target_conn_id bigint,
    job_target_conn_name text,
    status integer,
    start_time timestamp,
    finish_time timestamp,
    tmp_ids text,
    constraint_total bigint,
    index_total bigint,
    create_id bigint
);

CREATE TABLE IF NOT EXISTS ho_job_tmp (
    id bigserial primary key,
    type integer,
    parent_id bigint,
    foreign_id bigint,
    src_schema_name text,
    src_object_name text,
    src_object_name_sub text,
    src_field text,
    src_constraint text,
    src_comment text,
    src_ddl text,
    dest_schema_name text,
    dest_object_name text,
    dest_object_name_sub text,
    dest_field text,
    dest_constraint text,
    dest_comment text,
    dest_ddl text,
    migrate_exist_of_del boolean,
    migrate_table_name_upper boolean,
    migrate_column_name_upper boolean,
    migrate_table_struct boolean,
    migrate_table_struct_exp_args text,
    migrate_table_data boolean,
    migrate_table_primary boolean,
    migrate_table_stream boolean,
    migrate_table_stream_lower_limit bigint,
    migrate_table_constraint boolean,
    migrate_table_index boolean,
    migrate_sequence boolean,
    migrate_table_where text,
    status integer,
    tag boolean,
    back_ddl text,
    table_rows bigint,
    table_capacity bigint,
    check_type integer,
    check_describe text,
    check_status integer,
    migrate_for boolean,
    sql_type integer
);

CREATE TABLE IF NOT EXISTS ho_job_tmp_task (
    id bigserial primary key,
    job_task_id bigint,
    job_tmp_id bigint,
    job_tmp_schema_name text,
    job_tmp_object_name text,
    job_tmp_type integer,
    job_tmp_task_name text,
    status integer,
    sort integer,
    start_time timestamp,
    finish_time timestamp,
    file_id bigint,
    sql text,
    check_status integer,
    write_flag text,
    write_count bigint,
    info text
);

CREATE TABLE IF NOT EXISTS ho_table_exp_arg (
    id bigserial primary key,
    arg_key text,
    arg_value text
);

CREATE TABLE IF NOT EXISTS ho_task_log (
    id bigserial primary key,
    job_tmp_task_id bigint,
    level text,
    content text,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS ho_tmp_task_log (
    id bigserial primary key,
    job_task_id bigint,
    job_tmp_id bigint,
    type integer,
    status integer,
    start_time timestamp,
    finish_time timestamp,
    create_time timestamp,
    update_time timestamp
);

CREATE TABLE IF NOT EXISTS imp_job (
    id bigserial primary key,
    feature integer,
    taskname text,
    type integer,
    creation_time timestamp,
    execution_start_time timestamp,
    execution_end_time timestamp,
    source_path text,
    goal_path text,
    source_connection_id bigint
);

CREATE TABLE IF NOT EXISTS migration_assessment (
    id bigserial primary key,
    assessment_name text,
    source_db_type text,
    ra_data_source_id bigint,
    target_ra_data_source_id bigint,
    schemas text,
    character_set_client text,
    case_sensitive text,
    current_progress integer,
    assessment_status integer,
    create_time timestamp,
    begin_time timestamp,
    end_time timestamp
);

CREATE TABLE IF NOT EXISTS migration_compatible_constants (
    id bigserial primary key,
    type integer,
    value text,
    conversion integer,
    compatible integer,
    db_type integer,
    conversion_value text
);

-- 字段类型兼容常量（迁移评估按 type=1、compatible=1 及源库 db_type 读取：1 MySQL、2 Oracle、3 PostgreSQL）：
-- value 为各源库元数据给出的类型名，取自该源库 getDDLByMetaData 的类型映射；映射为另一 XuguDB 类型名的
-- conversion=1，conversion_value 为映射所得的类型名
INSERT INTO migration_compatible_constants (type, value, conversion, compatible, db_type, conversion_value) VALUES
(1, 'enum', 1, 1, 1, 'varchar'),
(1, 'varchar', 0, 1, 1, NULL),
(1, 'set', 1, 1, 1, 'varchar'),
(1, 'varbinary', 1, 1, 1, 'binary'),
(1, 'binary', 0, 1, 1, NULL),
(1, 'datetime', 0, 1, 1, NULL),
(1, 'tinytext', 1, 1, 1, 'clob'),
(1, 'mediumtext', 1, 1, 1, 'clob'),
(1, 'longtext', 1, 1, 1, 'clob'),
(1, 'clob', 0, 1, 1, NULL),
(1, 'text', 1, 1, 1, 'clob'),
(1, 'boolean', 0, 1, 1, NULL),
(1, 'tinyblob', 1, 1, 1, 'blob'),
(1, 'mediumblob', 1, 1, 1, 'blob'),
(1, 'longblob', 1, 1, 1, 'blob'),
(1, 'blob', 0, 1, 1, NULL),
(1, 'timestamp', 0, 1, 1, NULL),
(1, 'time', 0, 1, 1, NULL),
(1, 'smallint', 0, 1, 1, NULL),
(1, 'mediumint', 1, 1, 1, 'int'),
(1, 'int', 0, 1, 1, NULL),
(1, 'json', 0, 1, 1, NULL),
(1, 'float', 0, 1, 1, NULL),
(1, 'double', 0, 1, 1, NULL),
(1, 'real', 1, 1, 1, 'double'),
(1, 'double precision', 1, 1, 1, 'double'),
(1, 'decimal', 1, 1, 1, 'numeric'),
(1, 'numeric', 0, 1, 1, NULL),
(1, 'date', 0, 1, 1, NULL),
(1, 'year', 1, 1, 1, 'INTERVAL YEAR'),
(1, 'char', 0, 1, 1, NULL),
(1, 'bit', 0, 1, 1, NULL),
(1, 'bigint', 0, 1, 1, NULL),
(1, 'tinyint', 0, 1, 1, NULL),
(1, 'point', 1, 1, 1, 'geometry'),
(1, 'linestring', 1, 1, 1, 'geometry'),
(1, 'polygon', 1, 1, 1, 'geometry'),
(1, 'multipoint', 1, 1, 1, 'geometry'),
(1, 'multilinestring', 1, 1, 1, 'geometry'),
(1, 'multipolygon', 1, 1, 1, 'geometry'),
(1, 'geometrycollection', 1, 1, 1, 'geometry'),
(1, 'geometry', 0, 1, 1, NULL),
(1, 'nvarchar2', 1, 1, 2, 'varchar'),
(1, 'varchar', 0, 1, 2, NULL),
(1, 'varchar2', 1, 1, 2, 'varchar'),
(1, 'bfile', 1, 1, 2, 'varchar'),
(1, 'char', 0, 1, 2, NULL),
(1, 'nchar', 1, 1, 2, 'char'),
(1, 'numeric', 0, 1, 2, NULL),
(1, 'number', 1, 1, 2, 'numeric'),
(1, 'float', 0, 1, 2, NULL),
(1, 'binary_float', 1, 1, 2, 'float'),
(1, 'double', 0, 1, 2, NULL),
(1, 'binary_double', 1, 1, 2, 'double'),
(1, 'date', 1, 1, 2, 'datetime'),
(1, 'raw', 1, 1, 2, 'binary'),
(1, 'binary', 0, 1, 2, NULL),
(1, 'long raw', 1, 1, 2, 'binary'),
(1, 'rowid', 0, 1, 2, NULL),
(1, 'urowid', 1, 1, 2, 'rowid'),
(1, 'nclob', 1, 1, 2, 'clob'),
(1, 'clob', 0, 1, 2, NULL),
(1, 'long', 1, 1, 2, 'clob'),
(1, 'blob', 0, 1, 2, NULL),
(1, 'xmltype', 1, 1, 2, 'xml'),
(1, 'xml', 0, 1, 2, NULL),
(1, 'interval year to month', 0, 1, 2, NULL),
(1, 'interval day to second', 0, 1, 2, NULL),
(1, 'timestamp', 0, 1, 2, NULL),
(1, 'timestamp with time zone', 0, 1, 2, NULL),
(1, 'xml', 1, 1, 3, 'varchar'),
(1, 'varchar', 0, 1, 3, NULL),
(1, 'character varying', 1, 1, 3, 'varchar'),
(1, 'money', 1, 1, 3, 'varchar'),
(1, 'name', 1, 1, 3, 'varchar'),
(1, 'jsonpath', 1, 1, 3, 'varchar'),
(1, 'char', 0, 1, 3, NULL),
(1, 'character', 1, 1, 3, 'char'),
(1, 'json', 0, 1, 3, NULL),
(1, 'jsonb', 1, 1, 3, 'json'),
(1, 'smallint', 0, 1, 3, NULL),
(1, 'int', 0, 1, 3, NULL),
(1, 'int2', 1, 1, 3, 'int'),
(1, 'int4', 1, 1, 3, 'int'),
(1, 'integer', 1, 1, 3, 'int'),
(1, 'oid', 1, 1, 3, 'int'),
(1, 'bigint', 0, 1, 3, NULL),
(1, 'xid', 1, 1, 3, 'bigint'),
(1, 'xid8', 1, 1, 3, 'bigint'),
(1, 'float', 0, 1, 3, NULL),
(1, 'float4', 1, 1, 3, 'float'),
(1, 'float8', 1, 1, 3, 'float'),
(1, 'real', 1, 1, 3, 'float'),
(1, 'double', 0, 1, 3, NULL),
(1, 'double precision', 1, 1, 3, 'double'),
(1, 'numeric', 0, 1, 3, NULL),
(1, 'date', 0, 1, 3, NULL),
(1, 'time', 0, 1, 3, NULL),
(1, 'time without time zone', 1, 1, 3, 'time'),
(1, 'time with time zone', 0, 1, 3, NULL),
(1, 'timestamp', 0, 1, 3, NULL),
(1, 'timestamp without time zone', 1, 1, 3, 'timestamp'),
(1, 'datetime with time zone', 0, 1, 3, NULL),
(1, 'timestamp with time zone', 1, 1, 3, 'datetime with time zone'),
(1, 'clob', 0, 1, 3, NULL),
(1, 'text', 1, 1, 3, 'clob'),
(1, 'binary', 0, 1, 3, NULL),
(1, 'bytea', 1, 1, 3, 'binary'),
(1, 'boolean', 0, 1, 3, NULL),
(1, 'guid', 0, 1, 3, NULL),
(1, 'uuid', 1, 1, 3, 'guid'),
(1, 'interval', 1, 1, 3, 'interval day to second'),
(1, 'geometry', 0, 1, 3, NULL),
(1, 'geography', 0, 1, 3, NULL),
(1, 'bit', 0, 1, 3, NULL);

CREATE TABLE IF NOT EXISTS mo_audit (
    id bigserial primary key,
    actual_id bigint,
    user_type integer,
    user_name text,
    user_pw text
);

CREATE TABLE IF NOT EXISTS mo_audit_mask (
    id varchar(64) primary key,
    abbr_name text,
    level integer,
    total_value bigint,
    success_value bigint,
    fail_value bigint
);

CREATE TABLE IF NOT EXISTS mo_d_b_script (
    id bigserial primary key,
    name text,
    operat_system integer,
    content text
);

CREATE TABLE IF NOT EXISTS mo_d_b_version (
    id bigserial primary key
);

CREATE TABLE IF NOT EXISTS mo_db_actual (
    id bigserial primary key,
    name text,
    project_id bigint,
    type integer,
    status integer,
    is_monitor text,
    panel_version text,
    create_id bigint,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS mo_db_actual_detail (
    id bigserial primary key,
    actual_id bigint,
    data_source_id bigint,
    resource_id bigint,
    db_hub_id bigint,
    status integer,
    address text,
    port text,
    roles text,
    my_nid text,
    node_num integer,
    is_current_node integer,
    resource_status integer,
    client_id text,
    client_port text,
    client_status smallint,
    client_status_update_time timestamp,
    try_reconn_status integer,
    edition text,
    exporter_port text,
    exporter_status smallint,
    exporter_status_update_time timestamp,
    exporter_edition text
);

CREATE TABLE IF NOT EXISTS mo_db_hub (
    id bigserial primary key,
    name text,
    db_version text,
    core_version text,
    operat_system integer,
    cpu_type integer,
    db_file_id bigint,
    configure_tags integer,
    create_id bigint,
    update_id bigint
);

CREATE TABLE IF NOT EXISTS mo_department (
    id bigserial primary key,
    department_name text
);

CREATE TABLE IF NOT EXISTS mo_index_metric (
    id varchar(64) primary key,
    index_name text,
    index_help text,
    index_label text,
    index_type integer,
    create_time timestamp,
    index_classify integer,
    column_key text,
    sql text,
    buckets text,
    quantile_number double precision,
    quantile_error double precision
);

CREATE TABLE IF NOT EXISTS mo_license_c_f_g (
    id bigserial primary key,
    actual_id bigint,
    project_name text,
    user_name text,
    user_addr text,
    serial_number text,
    cpu_sn text,
    baseboard_sn text,
    mac_addr text,
    disk_id text,
    ip_addr text,
    gen_date text,
    expire_date text,
    license_type text,
    license_version text,
    hard_type text,
    create_id bigint,
    create_time timestamp,
    update_time timestamp,
    actual_detail_id bigint,
    node_num integer
);

CREATE TABLE IF NOT EXISTS mo_log_record (
    id bigserial primary key,
    mo_db_actual_id bigint,
    type integer,
    type_name text,
    thread_id text,
    user_id bigint,
    user_name text
);

CREATE TABLE IF NOT EXISTS mo_log_record_item (
    id bigserial primary key,
    thread_id text,
    level text,
    content text,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS mo_metric (
    id bigserial primary key,
    actual_id bigint,
    actual_detail_id bigint,
    metric_key text,
    metric_value text,
    data_type integer,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS mo_project (
    id bigserial primary key,
    department_id bigint,
    project_name text
);

CREATE TABLE IF NOT EXISTS mo_resource (
    id bigserial primary key,
    name text,
    url text,
    port integer,
    user_name text,
    user_password text,
    auth integer,
    encrypted_key_file_id bigint,
    operat_system integer,
    cpu_type integer,
    charset text,
    create_id bigint,
    update_id bigint
);

CREATE TABLE IF NOT EXISTS permission_sql (
    id bigserial primary key,
    job_id bigint,
    permission_tmp_id bigint,
    sql text,
    log_info text,
    status integer
);

CREATE TABLE IF NOT EXISTS permission_tmp (
    id bigserial primary key,
    pid bigint,
    src_db_id integer,
    src_object_id integer,
    src_object_name text,
    type integer,
    src_sql text,
    password text,
    tag boolean,
    status integer,
    log_info text
);

CREATE TABLE IF NOT EXISTS ra_config (
    id bigserial primary key,
    config_key text,
    config_value text,
    update_able integer,
    enabled integer,
    remark text,
    create_time timestamp,
    update_time timestamp
);

CREATE TABLE IF NOT EXISTS ra_data_source (
    id bigserial primary key,
    connection_name text,
    database_type text,
    version text,
    database_version text,
    address text,
    port text,
    database_name text,
    url text,
    driver text,
    driver_version text,
    driver_path text,
    user_name text,
    user_password text,
    create_time timestamp,
    update_time timestamp,
    create_id bigint,
    update_id bigint
);

CREATE TABLE IF NOT EXISTS ra_drive (
    id bigserial primary key,
    driver_type text,
    driver_version text,
    driver_class text,
    driver_path text
);

CREATE TABLE IF NOT EXISTS ra_drive_flie (
    id bigserial primary key,
    driver_id text,
    file_name text
);

CREATE TABLE IF NOT EXISTS ra_field (
    id bigserial primary key,
    field_name text,
    database_type text,
    enabled boolean,
    create_id bigint,
    create_time timestamp,
    update_time timestamp
);

CREATE TABLE IF NOT EXISTS ra_field_default_value (
    id bigserial primary key,
    field_id bigint,
    source_field_default_value text,
    target_field_default_value text,
    add_marks boolean
);

CREATE TABLE IF NOT EXISTS ra_field_detail (
    id bigserial primary key,
    field_id bigint,
    source_field_type text,
    target_field_type text,
    target_field_length integer,
    target_field_accuracy integer,
    target_field_scale integer,
    create_time timestamp,
    update_time timestamp
);

CREATE TABLE IF NOT EXISTS ra_field_type (
    id bigserial primary key,
    database_type text,
    type_name text,
    ask_length boolean,
    ask_accuracy boolean,
    ask_scale boolean
);

CREATE TABLE IF NOT EXISTS ra_file (
    id bigserial primary key,
    src_name text,
    file_name text,
    file_path text,
    file_size bigint,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS ra_user (
    id bigserial primary key,
    ra_user_name text,
    ra_password text,
    create_id bigint,
    create_time timestamp
);

CREATE TABLE IF NOT EXISTS raflied_orm (
    id bigserial primary key,
    src_type text,
    dec_type text,
    type text
);

CREATE TABLE IF NOT EXISTS sys_monitor_pro (
    id bigserial primary key,
    resourid bigint,
    de_type integer,
    de_path text,
    system integer,
    ip text,
    port integer,
    interval_time integer,
    user_name text,
    pass_word text,
    gra_token text,
    gra_status boolean,
    task integer
);

-- vex: 备份作业新建时不设 time_cron_run，"开始/停止选中的定时任务"按布尔值判断，未启动过的作业应为 false
ALTER TABLE hi_job ALTER COLUMN time_cron_run SET DEFAULT false;

-- 实例节点：客户端重连标记默认 0（心跳接口与离线检测定时任务按 0/1 比较，新建节点不写此列）
ALTER TABLE mo_db_actual_detail ALTER COLUMN try_reconn_status SET DEFAULT 0;
-- 实例节点：NODE_EXPORTER 状态默认 0（心跳接口按 6 比较旧状态，新建节点不写此列）
ALTER TABLE mo_db_actual_detail ALTER COLUMN exporter_status SET DEFAULT 0;
-- 监控指标：主键为字符串，插入时 id 为空则生成一个（新增指标不带 id）
CREATE OR REPLACE FUNCTION fill_text_id() RETURNS trigger AS $$
BEGIN
    IF NEW.id IS NULL THEN
        NEW.id := replace(gen_random_uuid()::text, '-', '');
    END IF;
    RETURN NEW;
END $$ LANGUAGE plpgsql;
DROP TRIGGER IF EXISTS mo_index_metric_fill_id ON mo_index_metric;
CREATE TRIGGER mo_index_metric_fill_id BEFORE INSERT ON mo_index_metric FOR EACH ROW EXECUTE FUNCTION fill_text_id();

-- 集群监控（cm / xucm）所用的支撑库表、函数：监控配置、告警、节点设置与状态日志、各类采集记录
-- 监控配置：每个集群（实例）一行，insertConfig 只写集群 id，其余取列默认值
CREATE TABLE IF NOT EXISTS cm_config (
    curr_cluster bigint primary key,
    cloud_os text DEFAULT 'LINUX',
    on_node text DEFAULT 'on',
    interval_node integer DEFAULT 1,
    on_trans text DEFAULT 'on',
    interval_trans integer DEFAULT 1,
    on_discard_msg text DEFAULT 'on',
    interval_discard integer DEFAULT 1,
    discard_msg_num integer DEFAULT 100,
    on_dsk text DEFAULT 'on',
    threshold_dsk integer DEFAULT 90,
    on_net_in text DEFAULT 'on',
    threshold_net_in integer DEFAULT 80,
    on_net_out text DEFAULT 'on',
    threshold_net_out integer DEFAULT 80,
    on_discards_in text DEFAULT 'on',
    threshold_discards_in integer DEFAULT 100,
    on_discards_out text DEFAULT 'on',
    threshold_discards_out integer DEFAULT 100,
    on_io_in text DEFAULT 'on',
    threshold_io_in integer DEFAULT 200,
    on_io_out text DEFAULT 'on',
    threshold_io_out integer DEFAULT 200,
    temp_file_on text DEFAULT 'on',
    temp_file integer DEFAULT 10240,
    table_store_precent_on text DEFAULT 'on',
    table_store_precent integer DEFAULT 50,
    transcost_warnning integer DEFAULT 30,
    trans_memory integer DEFAULT 1024,
    handle_count integer DEFAULT 65535,
    mem_percent integer DEFAULT 90,
    cluster_session_max integer DEFAULT 2000,
    node_session_max integer DEFAULT 1000,
    db_session_max text,
    user_session_max text,
    ntp_ip text,
    time_error integer DEFAULT 5,
    interval_resend integer DEFAULT 100,
    interval_global_memory integer DEFAULT 10240,
    copy_num integer DEFAULT 3,
    type_node text DEFAULT 'on',
    type_trans text DEFAULT 'on',
    type_discard_msg text DEFAULT 'on',
    type_memory_global text DEFAULT 'on',
    type_memory_tran text DEFAULT 'on',
    type_dsk text DEFAULT 'on',
    type_net text DEFAULT 'on',
    type_discards text DEFAULT 'on',
    type_io text DEFAULT 'on',
    type_trc text DEFAULT 'on',
    type_handle_count text DEFAULT 'on',
    type_mem text DEFAULT 'on',
    type_session_max text DEFAULT 'on',
    type_session_time text DEFAULT 'on',
    type_clock text DEFAULT 'on',
    type_sync text DEFAULT 'on',
    type_protect text DEFAULT 'on',
    type_tablespace text DEFAULT 'on',
    type_temp_file text DEFAULT 'on',
    type_ddl_modify text DEFAULT 'on',
    type_param_modify text DEFAULT 'on',
    type_space_disk_percent text DEFAULT 'on',
    type_table_store text DEFAULT 'on',
    type_object_invalid text DEFAULT 'on',
    type_root_lose text DEFAULT 'on',
    type_resend_msg text DEFAULT 'on',
    type_other text DEFAULT 'on',
    type_dead_lock text DEFAULT 'on',
    type_gsto text DEFAULT 'on',
    type_pro text DEFAULT 'on',
    snmp_pwd text,
    snmp_v3_on text DEFAULT 'off',
    snmp_v3_user text,
    snmp_v3_pwd text,
    snmp_v3_priv text,
    on_ei text DEFAULT 'off',
    ei_uri text,
    ei_data_from text,
    ei_cluster text,
    ei_session_wait integer DEFAULT 30,
    ei_session_max_num integer DEFAULT 500,
    on_sny text DEFAULT 'off',
    interval_sny integer DEFAULT 5,
    on_di text DEFAULT 'off',
    di_uri text,
    interval_cluster_info integer DEFAULT 5,
    interval_session_count integer DEFAULT 5,
    interval_top_sql integer DEFAULT 5,
    interval_sql_cost integer DEFAULT 5,
    interval_user_session_count integer DEFAULT 5,
    on_health_di text DEFAULT 'off',
    di_uri2 text,
    di_uri2_time integer DEFAULT 5,
    di_uri2_time_str text DEFAULT '0 */5 * * * ?',
    on_screen_di text DEFAULT 'off',
    di_uri3 text,
    di_uri3_time integer DEFAULT 5,
    di_uri3_time_str text DEFAULT '0 */5 * * * ?',
    on_screen_di2 text DEFAULT 'off',
    di_uri4 text,
    di_uri4_time integer DEFAULT 5,
    di_uri4_time_str text DEFAULT '0 */5 * * * ?',
    cccc text,
    cccc2 text,
    data_flow text,
    max_gstore_size integer DEFAULT 100,
    max_table_num integer DEFAULT 100000,
    max_slow_sql_num integer DEFAULT 100,
    max_conn_num integer DEFAULT 2000
);

-- 告警：key 为告警标识（同一 key 解除后可再次入库），resolved 为 N 未解除 / Y 已解除
CREATE TABLE IF NOT EXISTS cm_warning (
    id bigserial primary key,
    key text,
    type text,
    ip text,
    detail text,
    occur_time timestamp,
    start_time timestamp,
    end_time timestamp,
    last_update_time timestamp,
    advice text,
    resolved text DEFAULT 'N',
    cid bigint,
    warning_num integer DEFAULT 1,
    trans_id bigint DEFAULT 0,
    sql text
);
CREATE INDEX IF NOT EXISTS cm_warning_key_idx ON cm_warning (key);
CREATE INDEX IF NOT EXISTS cm_warning_cid_type_idx ON cm_warning (cid, type);

-- 节点监控设置：节点本身取自实例节点（mo_db_actual_detail，节点号 my_nid）与服务器资源（mo_resource），
-- 这里只存节点的进程名、数据文件路径、是否忽略（valid 非空即不告警）等补充项
CREATE TABLE IF NOT EXISTS cm_node_base (
    fk_cluster_id bigint NOT NULL,
    nid bigint NOT NULL,
    pro_name text,
    desc_i text,
    dba_pwd text,
    data_file_path text,
    valid text,
    capacity text,
    timezone text,
    PRIMARY KEY (fk_cluster_id, nid)
);

-- 节点状态变更日志
CREATE TABLE IF NOT EXISTS cm_node_log (
    id bigserial primary key,
    fk_cluster_id bigint,
    fk_n_id bigint,
    curr_state text,
    check_time timestamp DEFAULT now()
);
CREATE INDEX IF NOT EXISTS cm_node_log_node_idx ON cm_node_log (fk_cluster_id, fk_n_id, check_time);

-- 节点机状态采集（SNMP）
CREATE TABLE IF NOT EXISTS cm_machine_state (
    id bigserial primary key,
    cluster_id bigint,
    ip text,
    cpu_used numeric,
    dsk_total numeric,
    dsk_used numeric,
    dsk_rate numeric,
    mem_total numeric,
    mem_used numeric,
    mem_rate numeric,
    net_in text,
    prenet_in text,
    net_out text,
    prenet_out text,
    net_used_in text,
    net_used_out text,
    net_in_speed text,
    net_out_speed text,
    dsk_in_speed text,
    dsk_out_speed text,
    in_pack_total text,
    in_pack text,
    out_pack_total text,
    out_pack text,
    in_pack_loss_rate text,
    out_pack_loss_rate text,
    time timestamp DEFAULT now()
);

-- 节点存储个数
CREATE TABLE IF NOT EXISTS cm_node_increase (
    id bigserial primary key,
    cid bigint,
    node_id integer,
    num integer,
    time timestamp
);

-- 数据库存储个数
CREATE TABLE IF NOT EXISTS cm_db_increase (
    id bigserial primary key,
    cid bigint,
    db_id bigint,
    db_name text,
    num bigint,
    time timestamp
);

-- 数据空间占用块数
CREATE TABLE IF NOT EXISTS cm_dataspace_increase (
    id bigserial primary key,
    cluster_id bigint,
    node_id integer,
    node_ip text,
    space_id integer,
    space_name text,
    block_num integer,
    create_time timestamp
);

-- 会话数（按节点、库、客户端、用户分组）
CREATE TABLE IF NOT EXISTS cm_session_total (
    id bigserial primary key,
    cid bigint,
    node_ip text,
    total integer,
    login_user text,
    login_ip text,
    login_database text,
    nid integer,
    time timestamp DEFAULT now()
);

-- 集群会话总数（time 为 yyyy-MM-dd HH:mm:ss 文本）
CREATE TABLE IF NOT EXISTS cm_report_session (
    id bigserial primary key,
    cid bigint,
    total integer,
    time varchar(32)
);

-- 表存储信息（所有集群一批）
CREATE TABLE IF NOT EXISTS cm_table_info (
    id bigserial primary key,
    db_id integer,
    db_name text,
    schema_id integer,
    schema_name text,
    obj_id integer,
    obj_name text,
    table_count integer,
    idx_count integer,
    lob_count integer,
    time timestamp DEFAULT now()
);

-- 节点运行参数
CREATE TABLE IF NOT EXISTS cm_run_info (
    id bigserial primary key,
    cid bigint,
    nodeid integer,
    req_n bigint,
    buff_r_n bigint,
    disk_r_n bigint,
    disk_w_n bigint,
    net_r_bytes bigint,
    net_w_bytes bigint,
    max_trans_id bigint,
    time timestamp DEFAULT now()
);

-- 节点全局运行信息
CREATE TABLE IF NOT EXISTS cm_global_info (
    id bigserial primary key,
    cluster_id bigint,
    node_id integer,
    node_ip text,
    request_num text,
    buff_num integer,
    disk_read_num text,
    disk_read_size double precision,
    disk_write_num text,
    disk_write_size double precision,
    min_transition_id text,
    memory_global double precision,
    resend_num bigint,
    all_modi_num text,
    cmit_modi_num text,
    undo_modi_num text,
    create_time timestamp DEFAULT now()
);

-- 节点重发包、丢包数
CREATE TABLE IF NOT EXISTS cm_monitor (
    id bigserial primary key,
    cid bigint,
    nodeid bigint,
    nodeip text,
    resend_msg_num bigint,
    discard_msg_num bigint,
    "time" timestamp
);
CREATE INDEX IF NOT EXISTS cm_monitor_node_idx ON cm_monitor (cid, nodeid, "time");

-- 指标快照：index_info 为全部集群合计，index_info_one 为单个集群（id 须为第一列，插入后回填主键）
CREATE TABLE IF NOT EXISTS index_info (
    id bigserial primary key,
    cid bigint,
    totalexception bigint,
    notsolvedexception bigint,
    solvedexception bigint,
    totalstore bigint,
    onlinestore bigint,
    invalidstore bigint,
    totalsession bigint,
    freesession bigint,
    busysession bigint,
    tablenum bigint,
    "time" timestamp
);
CREATE TABLE IF NOT EXISTS index_info_one (
    id bigserial primary key,
    cid bigint,
    totalexception bigint,
    notsolvedexception bigint,
    solvedexception bigint,
    totalstore bigint,
    onlinestore bigint,
    invalidstore bigint,
    totalsession bigint,
    freesession bigint,
    busysession bigint,
    tablenum bigint,
    "time" timestamp
);

-- 存取保护事故（19002）记录：每次事故一行，由日志采集写入
CREATE TABLE IF NOT EXISTS cm_19002 (
    id bigserial primary key,
    cluster_name text,
    log_node_ip text,
    log_time timestamp DEFAULT now(),
    content text
);

-- 需心跳检测的数据库进程（节点机 ip、进程号、描述）
CREATE TABLE IF NOT EXISTS cm_proc (
    id bigserial primary key,
    fk_cluster_id bigint,
    ip text,
    pid integer,
    desci text
);

-- 执行中 SQL 的历史（insert_history_sql2 写入）
CREATE TABLE IF NOT EXISTS cm_history_sql (
    id bigserial primary key,
    cid bigint,
    node_ip text,
    client_ip text,
    db_name text,
    user_name text,
    start_time timestamp,
    visit_time timestamp,
    trans_start_time timestamp,
    mem_size bigint,
    sql_text text,
    session_id integer,
    curr_tid bigint,
    cmd_start_time timestamp,
    cmd_cost integer,
    trans_cost integer,
    full_sql text,
    record_time timestamp DEFAULT now()
);
CREATE INDEX IF NOT EXISTS cm_history_sql_cmd_idx ON cm_history_sql (cid, cmd_start_time);

-- 存在的事务（insert_exists_trans 写入）
CREATE TABLE IF NOT EXISTS cm_exists_trans (
    id bigserial primary key,
    cluster_id bigint,
    curr_tid bigint,
    trans_cost integer,
    trans_start_t timestamp,
    record_time timestamp DEFAULT now()
);

-- 会话中 SQL 的历史（insert_history_prepar 写入）
CREATE TABLE IF NOT EXISTS cm_history_prepar (
    id bigserial primary key,
    cluster_id bigint,
    node_id integer,
    ip text,
    db_name text,
    session_id integer,
    curr_tid bigint,
    start_t timestamp,
    visit_t timestamp,
    status integer,
    curr_cid integer,
    auto_commit text,
    trans_start_t timestamp,
    cursor_num integer,
    sql text,
    create_time timestamp
);

-- 记录执行中的 SQL：同一集群、节点、会话、事务、命令开始时间已有记录时只刷新耗时，否则新增
-- （以 JDBC {call} 调用，PostgreSQL 驱动按函数调用，故为返回 void 的函数；命令开始时间以文本传入）
CREATE OR REPLACE FUNCTION insert_history_sql2(p_node_ip varchar, p_client_ip varchar, p_db_name varchar, p_user_name varchar,
        p_start_time timestamp, p_visit_time timestamp, p_trans_start_time timestamp, p_mem_size bigint,
        p_sql_text varchar, p_session_id integer, p_curr_tid bigint, p_cmd_start_time varchar,
        p_cmd_cost integer, p_trans_cost integer, p_full_sql varchar, p_cid bigint) RETURNS void AS $$
DECLARE
    v_cmd_start timestamp := CAST(NULLIF(p_cmd_start_time, '') AS timestamp);
BEGIN
    UPDATE cm_history_sql
       SET visit_time = p_visit_time, mem_size = p_mem_size, cmd_cost = p_cmd_cost, trans_cost = p_trans_cost,
           record_time = now()
     WHERE cid = p_cid AND node_ip IS NOT DISTINCT FROM p_node_ip AND session_id IS NOT DISTINCT FROM p_session_id
       AND curr_tid IS NOT DISTINCT FROM p_curr_tid AND cmd_start_time IS NOT DISTINCT FROM v_cmd_start;
    IF NOT FOUND THEN
        INSERT INTO cm_history_sql (cid, node_ip, client_ip, db_name, user_name, start_time, visit_time, trans_start_time,
                                    mem_size, sql_text, session_id, curr_tid, cmd_start_time, cmd_cost, trans_cost, full_sql)
        VALUES (p_cid, p_node_ip, p_client_ip, p_db_name, p_user_name, p_start_time, p_visit_time, p_trans_start_time,
                p_mem_size, p_sql_text, p_session_id, p_curr_tid, v_cmd_start, p_cmd_cost, p_trans_cost, p_full_sql);
    END IF;
END $$ LANGUAGE plpgsql;

-- 记录存在的事务：同一集群、事务号、开始时间已有记录时刷新耗时，否则新增
CREATE OR REPLACE FUNCTION insert_exists_trans(p_curr_tid bigint, p_trans_cost integer, p_trans_start_t varchar, p_cluster_id bigint)
        RETURNS void AS $$
DECLARE
    v_start timestamp := CAST(NULLIF(p_trans_start_t, '') AS timestamp);
BEGIN
    UPDATE cm_exists_trans SET trans_cost = p_trans_cost, record_time = now()
     WHERE cluster_id = p_cluster_id AND curr_tid IS NOT DISTINCT FROM p_curr_tid AND trans_start_t IS NOT DISTINCT FROM v_start;
    IF NOT FOUND THEN
        INSERT INTO cm_exists_trans (cluster_id, curr_tid, trans_cost, trans_start_t)
        VALUES (p_cluster_id, p_curr_tid, p_trans_cost, v_start);
    END IF;
END $$ LANGUAGE plpgsql;

-- 记录会话中的 SQL：同一集群、节点、会话、事务、SQL 已有记录时刷新状态，否则新增
CREATE OR REPLACE FUNCTION insert_history_prepar(p_node_id integer, p_ip varchar, p_db_name varchar, p_session_id integer,
        p_curr_tid bigint, p_start_t timestamp, p_visit_t timestamp, p_status integer, p_curr_cid integer,
        p_auto_commit varchar, p_trans_start_t timestamp, p_cursor_num integer, p_sql varchar,
        p_create_time timestamp, p_cluster_id bigint) RETURNS void AS $$
BEGIN
    UPDATE cm_history_prepar
       SET visit_t = p_visit_t, status = p_status, curr_cid = p_curr_cid, cursor_num = p_cursor_num, create_time = p_create_time
     WHERE cluster_id = p_cluster_id AND node_id IS NOT DISTINCT FROM p_node_id AND session_id IS NOT DISTINCT FROM p_session_id
       AND curr_tid IS NOT DISTINCT FROM p_curr_tid AND sql IS NOT DISTINCT FROM p_sql;
    IF NOT FOUND THEN
        INSERT INTO cm_history_prepar (cluster_id, node_id, ip, db_name, session_id, curr_tid, start_t, visit_t, status,
                                       curr_cid, auto_commit, trans_start_t, cursor_num, sql, create_time)
        VALUES (p_cluster_id, p_node_id, p_ip, p_db_name, p_session_id, p_curr_tid, p_start_t, p_visit_t, p_status,
                p_curr_cid, p_auto_commit, p_trans_start_t, p_cursor_num, p_sql, p_create_time);
    END IF;
END $$ LANGUAGE plpgsql;

-- xho: 迁移/校验任务的对象模板表 HO_JOB_TMP_{jobId} 由 HoJobTempCustomMapper.createTable/createCheckTable 在建任务时创建，
-- 由 HoJobTmpMapper.dropTable/dropCheckTable 删除；支撑库初始化时无需额外对象。

-- 迁移评估 checkDdl：在支撑库中只做语法校验，不执行语句。语句放进一个临时 PL/pgSQL 函数体，
-- 建函数时按语法检查；检查通过即撤销（子事务回滚），返回原语句，语法不通过则报错。
-- XuguDB 接受反引号引用的标识符，检查时按双引号标识符读。
CREATE OR REPLACE FUNCTION check_ddl(ddl text) RETURNS text AS $fn$
DECLARE
    body text := replace(regexp_replace(ddl, '[[:space:];]+$', ''), '`', '"');
    tag text := 'ddl_' || md5(ddl);
BEGIN
    IF body IS NULL OR body = '' THEN
        RETURN NULL;
    END IF;
    BEGIN
        EXECUTE format('CREATE FUNCTION pg_temp.check_ddl_probe() RETURNS void LANGUAGE plpgsql AS $%s$ BEGIN %s; END $%s$',
                       tag, body, tag);
        RAISE SQLSTATE 'XDDL0';
    EXCEPTION WHEN SQLSTATE 'XDDL0' THEN
        NULL;
    END;
    RETURN ddl;
END $fn$ LANGUAGE plpgsql;

-- 迁移/校验任务日志查询用：按任务执行id（ho_job_task.id）读取其作业的对象表 ho_job_tmp_<jobId> 中，
-- 本次任务涉及的对象（及其名称、父id、校验描述）。对象表不存在时返回空集。
-- 列按名称经 jsonb 读取，对象表缺少某列时该列为 null。
CREATE OR REPLACE FUNCTION ho_task_job_tmp(p_job_task_id bigint)
RETURNS TABLE (id bigint, parent_id bigint, type integer, src_schema_name text, src_object_name text,
               dest_schema_name text, dest_object_name text, check_describe text)
LANGUAGE plpgsql STABLE AS $$
DECLARE
    v_job_id bigint;
    v_table text;
BEGIN
    SELECT t.job_id INTO v_job_id FROM ho_job_task t WHERE t.id = p_job_task_id;
    IF v_job_id IS NULL THEN
        RETURN;
    END IF;
    v_table := 'ho_job_tmp_' || v_job_id;
    IF to_regclass(v_table) IS NULL THEN
        RETURN;
    END IF;
    RETURN QUERY EXECUTE format(
        'SELECT (j->>''id'')::bigint, (j->>''parent_id'')::bigint, (j->>''type'')::integer,'
        ' j->>''src_schema_name'', j->>''src_object_name'', j->>''dest_schema_name'','
        ' j->>''dest_object_name'', j->>''check_describe'''
        ' FROM (SELECT to_jsonb(x) AS j FROM %I x'
        '       WHERE x.id IN (SELECT a.job_tmp_id FROM ho_job_tmp_task a WHERE a.job_task_id = $1'
        '                      UNION SELECT b.job_tmp_id FROM ho_tmp_task_log b WHERE b.job_task_id = $1)) s',
        v_table) USING p_job_task_id;
END $$;

-- 插入时 id 为空则取自增序列（与原支撑库的自增列行为一致）
CREATE OR REPLACE FUNCTION fill_id() RETURNS trigger AS $$
BEGIN
    IF NEW.id IS NULL THEN
        NEW.id := nextval(pg_get_serial_sequence(quote_ident(TG_TABLE_SCHEMA) || '.' || quote_ident(TG_TABLE_NAME), 'id'));
    END IF;
    RETURN NEW;
END $$ LANGUAGE plpgsql;

DO $$
DECLARE t record;
BEGIN
    FOR t IN SELECT table_name FROM information_schema.columns
             WHERE table_schema = current_schema() AND column_name = 'id' AND column_default LIKE 'nextval%' LOOP
        EXECUTE format('DROP TRIGGER IF EXISTS %I ON %I', t.table_name || '_fill_id', t.table_name);
        EXECUTE format('CREATE TRIGGER %I BEFORE INSERT ON %I FOR EACH ROW EXECUTE FUNCTION fill_id()', t.table_name || '_fill_id', t.table_name);
    END LOOP;
END $$;

-- 初始数据：管理员用户 admin / admin123（密码存为 AESUtils.encrypt 结果的 bcrypt 摘要）
INSERT INTO ra_user (ra_user_name, ra_password, create_time) VALUES ('admin', '{bcrypt}$2a$10$urhGRbBa9KtOKC2F7vcBTOXB1Uok5B8cAuF4eK/AEc2PaQVIKro1G', now());
-- ra_config 中按固定 id 写入的全局配置（如 local_IP 为 5）在序列之下，自增从 100 开始
SELECT setval(pg_get_serial_sequence('ra_config', 'id'), 100);
-- 文件目录（相对路径按程序工作目录解析，FileConfig 启动时读取）
INSERT INTO ra_config (id, config_key, config_value, update_able, enabled, remark, create_time, update_time) VALUES
    (1, 'file_path', 'file', 1, 1, '文件存放目录', now(), now()),
    (2, 'clienthub_path', 'clienthub', 1, 1, '客户端存放目录', now(), now());

-- 字段类型：XUGUDB 的字段类型（RaFieldTypeServiceImpl.list 在某数据库类型无记录时按固定键 XUGUDB 读取），取自 FieldTypeEnum.XuguDbFieldTypeEnum
INSERT INTO ra_field_type (database_type, type_name, ask_length, ask_accuracy, ask_scale) VALUES
('XUGUDB', 'bigint', false, true, false),
('XUGUDB', 'binary', true, false, false),
('XUGUDB', 'bit', false, false, false),
('XUGUDB', 'blob', true, false, false),
('XUGUDB', 'bool', false, false, false),
('XUGUDB', 'boolean', false, false, false),
('XUGUDB', 'char', true, false, false),
('XUGUDB', 'clob', true, false, false),
('XUGUDB', 'date', false, false, false),
('XUGUDB', 'datetime', false, false, false),
('XUGUDB', 'datetime with time zone', false, false, false),
('XUGUDB', 'double', false, true, false),
('XUGUDB', 'float', false, true, false),
('XUGUDB', 'guid', false, false, false),
('XUGUDB', 'int', false, true, false),
('XUGUDB', 'integer', false, true, false),
('XUGUDB', 'interval day', false, false, false),
('XUGUDB', 'interval day to hour', false, false, false),
('XUGUDB', 'interval day to minute', false, false, false),
('XUGUDB', 'interval day to second', false, false, false),
('XUGUDB', 'interval hour', false, false, false),
('XUGUDB', 'interval hour to minute', false, false, false),
('XUGUDB', 'interval hour to second', false, false, false),
('XUGUDB', 'interval minute', false, false, false),
('XUGUDB', 'interval minute to second', false, false, false),
('XUGUDB', 'interval month', false, false, false),
('XUGUDB', 'interval second', false, false, false),
('XUGUDB', 'interval year', false, false, false),
('XUGUDB', 'interval year to month', false, false, false),
('XUGUDB', 'numeric', false, true, true),
('XUGUDB', 'rowid', false, false, false),
('XUGUDB', 'smallint', false, true, false),
('XUGUDB', 'time', false, false, false),
('XUGUDB', 'time with time zone', false, false, false),
('XUGUDB', 'timestamp', false, false, false),
('XUGUDB', 'tinyint', false, true, false),
('XUGUDB', 'varchar', true, false, false);

