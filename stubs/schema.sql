-- Stand-in for the financial system's MySQL database: the six tables the mover's queries read,
-- with only the columns they name.
drop table if exists krns_nte_t, krns_doc_hdr_t, krns_att_t, ap_pmt_rqst_t, pur_reqs_t, pur_po_t;
create table krns_nte_t (nte_id int, rmt_obj_id varchar(36));
create table krns_doc_hdr_t (obj_id varchar(36), doc_hdr_id varchar(14));
create table krns_att_t (nte_id int, att_id varchar(36));
create table ap_pmt_rqst_t (obj_id varchar(36), fdoc_nbr varchar(14));
create table pur_reqs_t (obj_id varchar(36), fdoc_nbr varchar(14));
create table pur_po_t (obj_id varchar(36), fdoc_nbr varchar(14), po_id int);
