-- Organizer database: schema version 16 to 17.
UPDATE a SET v=17;
