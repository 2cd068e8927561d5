create table if not exists farm_unlock_log (
    did varchar(64) not null,
    topic varchar(255) not null,
    content text not null
);
