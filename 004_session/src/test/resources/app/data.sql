delete from s_user_role;
delete from s_user;
delete from s_role;
insert into s_role (roleOID, roleName, modelElementID) values (1, 'Admin', 'adminArea'), (2, 'Editor', 'editArea'), (3, 'Guest', 'guestArea');
insert into s_user (userOID, userName, password, User2DefaultRole) values (1, 'alice', 'secret', 1), (2, 'bob', 'pw', 3);
insert into s_user_role (Role2User, User2Role) values (1, 1), (1, 2), (2, 3);
