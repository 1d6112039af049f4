// Part of the stand-in for the Minecraft server: entity types, each with the class its entities are made of.
package org.bukkit.entity;

/**
 * Only a few types, many sharing one class such as Monster or Mob, where Bukkit gives each type
 * its own interface.
 */
public enum EntityType {
    PLAYER(Player.class), ITEM(Item.class), EXPERIENCE_ORB(ExperienceOrb.class),
    ZOMBIE(Monster.class), SKELETON(Monster.class), CREEPER(Monster.class), SPIDER(Monster.class),
    ENDERMAN(Monster.class), WITCH(Monster.class), SLIME(Slime.class), MAGMA_CUBE(Slime.class),
    GHAST(Ghast.class), PHANTOM(Phantom.class), SHULKER(Shulker.class), ENDER_DRAGON(EnderDragon.class),
    COW(Mob.class), PIG(Mob.class), SHEEP(Mob.class), CHICKEN(Mob.class), HORSE(Mob.class), DONKEY(Mob.class),
    MULE(Mob.class), LLAMA(Mob.class), RABBIT(Mob.class), GOAT(Mob.class), CAMEL(Mob.class),
    SNIFFER(Mob.class), CAT(Mob.class), WOLF(Mob.class), PARROT(Mob.class), FOX(Mob.class), BEE(Mob.class),
    FROG(Mob.class), TURTLE(Mob.class), AXOLOTL(Mob.class), PANDA(Mob.class), MOOSHROOM(Mob.class),
    VILLAGER(Mob.class), IRON_GOLEM(Mob.class), OAK_BOAT(Entity.class), MINECART(Entity.class),
    ARMOR_STAND(Entity.class), ITEM_FRAME(Entity.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
