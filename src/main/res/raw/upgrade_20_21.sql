-- Organizer database: schema version 20 to 21.
UPDATE a SET v=21;
