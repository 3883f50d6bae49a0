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
    panel_version text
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
    target_field_default_value text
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

-- 初始数据：管理员用户 admin / admin123（密码按 AESUtils.encrypt 存储）
INSERT INTO ra_user (ra_user_name, ra_password, create_time) VALUES ('admin', 'O6OlJpWT76vgIuE+zEglQw==', now());

